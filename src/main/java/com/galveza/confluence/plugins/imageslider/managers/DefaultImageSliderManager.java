/*
 * Collects image attachments for an image slider, either from macro-style parameters or from a
 * list of locations, and orders and caps the result. getImageAttachmentsForParameters splits the
 * label parameter into include and exclude sets and resolves page references to content objects.
 * It then either searches attachments by label across spaces, or takes the latest attachment
 * versions of the resolved pages and narrows them by label: through the search index, or by
 * reading each attachment's own labels when the current content is a draft. The result is reduced
 * to image types and ordered by one of the inner comparators. getAttachmentsForLocations runs
 * getAttachmentsByLabel once per location, and all methods share only the injected collaborators
 * set in the constructor.
 */
package com.galveza.confluence.plugins.imageslider.managers;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.params.MacroParamUtils;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.util.FileTypeUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.galveza.confluence.plugins.imageslider.exceptions.ImageSliderException;
import com.galveza.confluence.plugins.imageslider.rest.model.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultImageSliderManager implements ImageSliderManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultImageSliderManager.class);

    /**
     * Same token as CURRENT_PAGE_KEYWORD; it means the current space when it appears in the spaces
     * parameter and the current page when it appears in the pages parameter.
     */
    private static final String CURRENT_SPACE_KEYWORD = "@self";

    private static final String CURRENT_PAGE_KEYWORD = "@self";

    /**
     * Prepended to every parsed label so the sets can be compared with the "prefix:name" strings
     * built from each Label's namespace.
     */
    public static final String LABEL_GLOBAL_NAMESPACE = "global:";

    /**
     * Accepted values of sortOrder; any other value, including null, falls back to attachment
     * creation date in sortAttachments.
     */
    private static final String SORT_BY_FILE_NAME = "fileName", SORT_BY_COMMENT = "comment", SORT_BY_PAGE_TITLE = "pageTitle", SORT_BY_PAGE_CREATION_DATE = "pageCreationDate", SORT_BY_PAGE_MODIFICATION_DATE = "pageModificationDate";

    /**
     * The image content types accepted.
     */
    private static final List<String> IMAGE_CONTENT_TYPES = Arrays.asList("image/jpeg", "image/png", "image/gif", "image/bmp");

    private final AttachmentManager attachmentManager;

    private final PageManager pageManager;

    private final PredefinedSearchBuilder predefinedSearchBuilder;

    private final SearchManager searchManager;

    /**
     * Used only to build the localized message of the exclude-only exception.
     */
    @ComponentImport
    private final I18nResolver i18nResolver;

    public DefaultImageSliderManager(AttachmentManager attachmentManager, PageManager pageManager, PredefinedSearchBuilder predefinedSearchBuilder, SearchManager searchManager, I18nResolver i18nResolver) {
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
        this.searchManager = searchManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Attachment> getImageAttachmentsForParameters(ContentEntityObject currentContentEntityObject, String currentSpaceKey, String spaces, String pages, String labels, String sortOrder, boolean reverseSort, int maxResults) throws ImageSliderException {
        // Example: labels "summer,-draft" gives includeLabels {"global:summer"} and excludeLabels
        // {"global:draft"}; the leading minus is stripped before the prefix is added.
        List<String> allLabels = MacroParamUtils.parseCommaSeparatedStrings(labels);
        Set<String> includeLabels = new HashSet<String>(), excludeLabels = new HashSet<String>();
        for (String label : allLabels) {
            if (label.startsWith("-"))
                excludeLabels.add(LABEL_GLOBAL_NAMESPACE + label.substring(1));
            else
                includeLabels.add(LABEL_GLOBAL_NAMESPACE + label);
        }
        boolean hasIncludeLabels = !includeLabels.isEmpty();
        boolean hasExcludeLabels = !excludeLabels.isEmpty();

        // Without this guard the label search below would run with neither an include label nor a
        // space restriction.
        if (hasExcludeLabels && !hasIncludeLabels && StringUtils.isBlank(pages) && StringUtils.isBlank(spaces))
            throw new ImageSliderException(i18nResolver.getText("com.galveza.confluence.plugins.imageslider.attachments.excludelabelsonlynotallowed"));

        // Result of the parameter parsing:
        // I) If only labels => all attachments of pages with labels will be
        // rendered
        // II) If only pages => all attachments of pages given (or in current
        // page) will be rendered
        // III) If both pages and labels => only label-matching attachments of
        // given (or current) pages will be rendered
        // IV) If neither pages nor labels => all attachments of current page

        Set<ContentEntityObject> contentEntityObjects = new HashSet<ContentEntityObject>();
        if (StringUtils.isNotBlank(pages)) {
            List<String> pageTitlesList = MacroParamUtils.parseCommaSeparatedStrings(pages);
            for (String pageTitle : pageTitlesList) {
                ContentEntityObject contentEntityObject = null;
                // Splits at the first colon, so "DOC:Home" looks up title "Home" in space "DOC".
                if (StringUtils.contains(pageTitle, ":")) {
                    // Expects format "SpaceKey:Title of Page"
                    contentEntityObject = pageManager.getPage(StringUtils.substringBefore(pageTitle, ":"), StringUtils.substringAfter(pageTitle, ":"));
                } else if (StringUtils.equals(pageTitle, CURRENT_PAGE_KEYWORD)) {
                    // May be null; the null check below then drops the entry.
                    contentEntityObject = currentContentEntityObject;
                } else if (StringUtils.isNotBlank(currentSpaceKey)) {
                    // A bare title is looked up in the current space; with no current space key
                    // the title is ignored.
                    contentEntityObject = pageManager.getPage(currentSpaceKey, pageTitle);
                }
                if (contentEntityObject != null) {
                    contentEntityObjects.add(contentEntityObject);
                }
            }
        }

        // Set only in case IV; it selects in-memory label matching and the final crop to
        // maxResults.
        boolean isUserRequestingAttachmentsOfDraft = false;

        List<Attachment> attachments = new ArrayList<Attachment>();

        // Also reached when pages were given but none resolved, as long as labels were given.
        if (contentEntityObjects.isEmpty() && (hasIncludeLabels || hasExcludeLabels)) { // Case I)
            Set<String> spaceKeys = new HashSet<String>(MacroParamUtils.parseCommaSeparatedStrings(spaces));
            //If limited search by current space
            if (spaceKeys.contains(CURRENT_SPACE_KEYWORD) && StringUtils.isNotBlank(currentSpaceKey)) {
                spaceKeys.remove(CURRENT_SPACE_KEYWORD);
                spaceKeys.add(currentSpaceKey);
            }

            // Passing null attachments means no container restriction, so the search covers all
            // matching attachments in the given spaces.
            attachments = getAttachmentsByLabel(null, includeLabels, excludeLabels, spaceKeys, maxResults);
        } else { // Cases II), III) and IV)
            // Also reached when pages were given but none resolved and no labels were given.
            if (contentEntityObjects.isEmpty()) { // Case IV)
                if (currentContentEntityObject != null) {
                    contentEntityObjects.add(currentContentEntityObject);
                    // Draft detection uses either the content status string or the Draft type.
                    if (StringUtils.equals(currentContentEntityObject.getContentStatus(), "draft") || currentContentEntityObject instanceof Draft) {
                        isUserRequestingAttachmentsOfDraft = true;
                    }
                }

            }

            Set<Attachment> attachmentsToFilter = new HashSet<Attachment>();
            for (ContentEntityObject contentEntityObject : contentEntityObjects) {
                attachmentsToFilter.addAll(attachmentManager.getLatestVersionsOfAttachments(contentEntityObject));
            }

            // With no attachments on the pages, the method returns the empty list created above.
            if (!attachmentsToFilter.isEmpty()) {
                if (isUserRequestingAttachmentsOfDraft) {
                    // For drafts the labels are matched against the
                    // attachments' own labels instead of using the search
                    attachments.addAll(attachmentsToFilter);
                    // maxResults is not applied in this branch; the crop after sorting applies it
                    // instead.
                    if (hasIncludeLabels || hasExcludeLabels) {
                        for (Iterator<Attachment> it = attachments.iterator(); it.hasNext();) {
                            Attachment attachment = it.next();
                            List<Label> attachmentLabels = attachment.getLabels();
                            Set<String> attachmentLabelsAsStringSet = new HashSet<String>();
                            for (Label attachmentLabel : attachmentLabels) {
                                // Builds the same "prefix:name" form as the parsed labels, e.g. a
                                // label "summer" whose namespace prefix is "global" becomes
                                // "global:summer".
                                attachmentLabelsAsStringSet.add(attachmentLabel.getNamespace().getPrefix() + ":" + attachmentLabel.getName());
                            }

                            // Include labels are matched any-of: sharing one include label is
                            // enough to keep the attachment.
                            if (hasIncludeLabels) {
                                Set<String> intersection = new HashSet<String>(attachmentLabelsAsStringSet);
                                intersection.retainAll(includeLabels);

                                if (intersection.isEmpty()) {
                                    it.remove();
                                    continue;
                                }
                            }

                            // Sharing any single exclude label removes the attachment, even if it
                            // also matched an include label.
                            if (hasExcludeLabels) {
                                Set<String> intersection = new HashSet<String>(attachmentLabelsAsStringSet);
                                intersection.retainAll(excludeLabels);

                                if (!intersection.isEmpty())
                                    it.remove();
                            }
                        }
                    }
                } else {
                    // maxResults is applied inside the search, so sorting below orders only the
                    // first maxResults hits in search order.
                    attachments = getAttachmentsByLabel(attachmentsToFilter, includeLabels, excludeLabels, null, maxResults);
                }
            }
        }

        // Filtering happens before sorting, and the draft crop comes after sorting, so a draft
        // yields the first maxResults images in the requested order.
        if (!attachments.isEmpty()) {
            // Filter all attachments if it doesn't match the image content type
            attachments = filterImageAttachments(attachments);
            attachments = sortAttachments(attachments, sortOrder, reverseSort);

            //Crop the attachment list if the user is requesting attachments of a page being edited right now 
            if (isUserRequestingAttachmentsOfDraft) {
                // Math.min keeps the subList end within bounds when fewer images than maxResults
                // remain.
                return attachments.subList(0, Math.min(maxResults, attachments.size()));
            }
        }

        return attachments;
    }

    /**
     * Iterates given list and removes all attachments that aren't of an image
     * content type.
     * 
     * @param attachments
     *            The list of attachments to filter
     * @return The filter attachments list
     */
    private List<Attachment> filterImageAttachments(List<Attachment> attachments) {
        // Mutates and returns the same list. An attachment is kept if either its stored content
        // type or the type derived from its lower-cased file name is in IMAGE_CONTENT_TYPES, so
        // "PHOTO.PNG" is checked as "photo.png".
        for (Iterator<Attachment> it = attachments.iterator(); it.hasNext();) {
            Attachment attachment = it.next();
            if (!IMAGE_CONTENT_TYPES.contains(attachment.getContentType()) && !IMAGE_CONTENT_TYPES.contains(FileTypeUtil.getContentType(attachment.getFileName().toLowerCase()))) {
                it.remove();
            }
        }

        return attachments;
    }

    /**
     * Include labels and space keys go into the search query, while exclude labels and the exact
     * attachment set are applied to the hits afterwards. At most maxResults attachments are
     * returned, in search result order; null or empty sets add no restriction.
     */
    private List<Attachment> getAttachmentsByLabel(Set<Attachment> attachmentsToFilter, Set<String> includeLabels, Set<String> excludeLabels, Set<String> spaceKeys, int maxResults) {
        List<Attachment> attachments = new ArrayList<Attachment>();

        SearchQueryParameters params = new SearchQueryParameters();
        Set<ContentTypeEnum> types = new HashSet<ContentTypeEnum>(Arrays.asList(ContentTypeEnum.ATTACHMENT));

        params.setContentTypes(types);
        if (CollectionUtils.isNotEmpty(includeLabels)) {
            params.setLabels(includeLabels);
        }

        if (CollectionUtils.isNotEmpty(spaceKeys)) {
            params.setSpaceKeys(spaceKeys);
        }

        if (CollectionUtils.isNotEmpty(attachmentsToFilter)) {
            // The search can only restrict by container, so this narrows to the pages owning the
            // given attachments; filterSearchResult then narrows to the exact attachments.
            params.setContainerIds(attachmentsToFilter.stream().map(attachment -> attachment.getContainer().getId()).collect(Collectors.toSet()));
        }

        // Only the first 1000 search hits are ever considered, whatever maxResults is.
        ContentSearch contentSearch = (ContentSearch) predefinedSearchBuilder.buildSiteSearch(params, 0, 1000);
        List<Searchable> searchResults;
        try {

            searchResults = searchManager.searchEntities(contentSearch, SearchManager.EntityVersionPolicy.LATEST_VERSION);

            if (CollectionUtils.isNotEmpty(excludeLabels)) {
                // Loads each hit as an attachment and drops it if any of its "prefix:name" labels
                // is in excludeLabels.
                searchResults = searchResults.stream().filter(searchable -> attachmentManager.getAttachment(searchable.getId()).getLabels().stream().noneMatch(label -> excludeLabels.contains(label.getNamespace().getPrefix() + ":" + label.getName()))).collect(Collectors.toList());
            }

            if (CollectionUtils.isNotEmpty(attachmentsToFilter)) {
                searchResults = filterSearchResult(searchResults, attachmentsToFilter, maxResults);
            }

            for (Searchable searchable : searchResults) {
                Attachment attachment = attachmentManager.getAttachment(searchable.getId());
                // Hits that no longer resolve to an attachment are skipped; the loop keeps running
                // after the cap but adds nothing more.
                if (attachment != null && attachments.size() < maxResults) {
                    attachments.add(attachment);
                }
            }

        } catch (InvalidSearchException e) {
            // searchEntities throws before any attachment is added, so a failed search yields an
            // empty list.
            LOGGER.warn("Unable to search the attachments", e);
        }

        return attachments;
    }

    /**
     * Keeps search hits whose id equals the content id of one of the given attachments, preserving
     * search order and stopping once maxResults hits are kept; each hit is compared against every
     * attachment.
     */
    private List<Searchable> filterSearchResult(List<Searchable> searchResult, Set<Attachment> attachmentsToFilter, int maxResults) {
        List<Searchable> filteredResult = new ArrayList<Searchable>();
        for (Searchable searchable : searchResult) {
            for (Attachment at : attachmentsToFilter) {
                if (searchable.getId() == at.getContentId().asLong()) {
                    filteredResult.add(searchable);
                    break;
                }
            }
            if (filteredResult.size() >= maxResults) {
                break;
            }
        }
        return filteredResult;
    }

    /**
     * Sorts the given list of attachments by the given sort order, falling
     * back to the attachment creation date.
     * 
     * @param attachments
     *            The list of attachments to sort
     * @param sortOrder
     *            An identifier of the way to sort (this is not a direction)
     * @param reverse
     *            Whether the sorted list should be reversed
     * @return The sorted list of attachments
     */
    private List<Attachment> sortAttachments(List<Attachment> attachments, String sortOrder, boolean reverse) {
        // Sorts the given list in place and returns it.
        if (SORT_BY_FILE_NAME.equals(sortOrder)) {
            Collections.sort(attachments, new AttachmentFileNameComparator());
        } else if (SORT_BY_COMMENT.equals(sortOrder)) {
            Collections.sort(attachments, new AttachmentCommentComparator());
        } else if (SORT_BY_PAGE_TITLE.equals(sortOrder)) {
            Collections.sort(attachments, new AttachmentPageTitleComparator());
        } else if (SORT_BY_PAGE_CREATION_DATE.equals(sortOrder)) {
            Collections.sort(attachments, new AttachmentPageCreationDateComparator());
        } else if(SORT_BY_PAGE_MODIFICATION_DATE.equals(sortOrder)) {
            Collections.sort(attachments, new AttachmentPageModificationDateComparator());
        } else {
            Collections.sort(attachments, new AttachmentCreationDateComparator());
        }

        if (reverse) {
            // Reversal follows the ascending sort, turning it into descending order; ties keep
            // their reversed relative order.
            Collections.reverse(attachments);
        }

        return attachments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Long, Attachment> getAttachmentsForLocations(List<Location> locations, int limit) {
        // Keyed by attachment id, so an attachment found by several locations is stored once.
        Map<Long, Attachment> attachments = new HashMap<Long, Attachment>();
        for (Location location : locations) {
            // Checked before each location; with a limit of 0 no location is processed.
            if (attachments.size() == limit) {
                break;
            } else {
                Set<ContentEntityObject> contentEntityObjects = new HashSet<ContentEntityObject>();

                if (StringUtils.isNotBlank(location.getPageKey())) {
                    // The page key must be a numeric content id, since Long.parseLong throws
                    // NumberFormatException otherwise; a null page is still added, so the set is
                    // non-empty and the else branch is taken.
                    contentEntityObjects.add(pageManager.getPage(Long.parseLong(location.getPageKey())));
                }

                if (contentEntityObjects.isEmpty()) {
                    // A location without a space key gets an empty set, which places no space
                    // restriction on the search.
                    HashSet<String> spaceKeys = new LinkedHashSet<String>();
                    
                    if(location.getSpaceKey() != null){
                        spaceKeys.add(location.getSpaceKey());
                    }
                    
                    // Location labels are passed as given and act only as include labels; each
                    // search is asked for only the number of entries still missing from the limit.
                    getAttachmentsByLabel(null, location.getLabels(), null, spaceKeys, limit - attachments.size()).forEach(attachment -> attachments.put(attachment.getId(), attachment));
                } else {
                    Set<Attachment> attachmentsToFilter = new HashSet<Attachment>();
                    for (ContentEntityObject contentEntityObject : contentEntityObjects) {
                        // Skips a page id that did not resolve, leaving attachmentsToFilter empty
                        // so no search runs.
                        if (contentEntityObject != null) {
                            attachmentsToFilter.addAll(attachmentManager.getLatestVersionsOfAttachments(contentEntityObject));
                        }

                        if (!attachmentsToFilter.isEmpty()) {
                            // Duplicates overwrite existing map entries, so the map can grow by
                            // fewer than the remaining count.
                            getAttachmentsByLabel(attachmentsToFilter, location.getLabels(), null, null, limit - attachments.size()).forEach(attachment -> attachments.put(attachment.getId(), attachment));
                        }
                    }
                }
            }

        }
        return attachments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String renderLicenseError(String title, String text) {
        // Renders the license error template with the default macro velocity context plus the
        // title and text.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("title", title);
        contextMap.put("text", text);
        return VelocityUtils.getRenderedTemplate("templates/license-error.vm", contextMap);
    }

    /**
     * Comparator that can be used to sort attachments by file name.
     */
    public class AttachmentFileNameComparator implements Comparator<Attachment> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Attachment first, Attachment second) {
            // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones.
            return first.getFileName().compareTo(second.getFileName());
        }

    }

    public class AttachmentCommentComparator implements Comparator<Attachment> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Attachment first, Attachment second) {
            // Missing comments compare as empty strings and therefore sort before any non-empty
            // comment.
            String c1 = first.getComment() == null ? "" : first.getComment();
            String c2 = second.getComment() == null ? "" : second.getComment();

            return c1.compareTo(c2);
        }

    }

    public class AttachmentCreationDateComparator implements Comparator<Attachment> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Attachment first, Attachment second) {
            return first.getCreationDate().compareTo(second.getCreationDate());
        }

    }

    public class AttachmentPageTitleComparator implements Comparator<Attachment> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Attachment first, Attachment second) {
            // Orders by the title of the content each attachment belongs to; attachments on the
            // same page compare equal and keep their order.
            return first.getContainer().getTitle().compareTo(second.getContainer().getTitle());
        }

    }
    
    public class AttachmentPageCreationDateComparator implements Comparator<Attachment> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Attachment first, Attachment second) {
            // Compares the creation dates of the containing pages, not of the attachments.
            return first.getContainer().getCreationDate().compareTo(second.getContainer().getCreationDate());
        }

    }
    
    public class AttachmentPageModificationDateComparator implements Comparator<Attachment> {
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Attachment first, Attachment second) {
            // Compares the last modification dates of the containing pages.
            return first.getContainer().getLastModificationDate().compareTo(second.getContainer().getLastModificationDate());
        }
        
    }
}
