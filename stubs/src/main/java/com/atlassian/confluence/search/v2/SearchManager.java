package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.SearchQueryParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Confluence's SearchManager: searches the attachments in memory for those with any of the
 * labels, in any of the spaces and on any of the pages asked for (all, where none are asked for).
 */
public class SearchManager {
    public enum EntityVersionPolicy { LATEST_VERSION }

    private final AttachmentManager attachmentManager;

    public SearchManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    /**
     * The policy is ignored, InvalidSearchException is never thrown and only attachments held in
     * memory are searched, unlike Confluence, which queries its search index.
     */
    public List<Searchable> searchEntities(ContentSearch search, EntityVersionPolicy policy) throws InvalidSearchException {
        SearchQueryParameters parameters = search.getParameters();
        List<Searchable> found = new ArrayList<>();
        if (!parameters.getContentTypes().contains(ContentTypeEnum.ATTACHMENT)) {
            return found;
        }
        for (Attachment attachment : attachmentManager.getAttachments()) {
            boolean labelled = parameters.getLabels().isEmpty();
            for (Label label : attachment.getLabels()) {
                labelled |= parameters.getLabels().contains(label.getNamespace().getPrefix() + ":" + label.getName());
            }
            if (labelled && (parameters.getSpaceKeys().isEmpty() || parameters.getSpaceKeys().contains(attachment.getContainer().getSpaceKey()))
                    && (parameters.getContainerIds().isEmpty() || parameters.getContainerIds().contains(attachment.getContainer().getId()))) {
                found.add(attachment);
            }
        }
        int from = Math.min(search.getStartOffset(), found.size());
        return new ArrayList<>(found.subList(from, Math.min(found.size(), from + search.getLimit())));
    }
}
