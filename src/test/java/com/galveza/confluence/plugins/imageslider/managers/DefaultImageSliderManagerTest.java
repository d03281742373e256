/*
 * Tests DefaultImageSliderManager directly, without the server, over in-memory attachment and page
 * managers; JUnit makes a fresh test instance, and so a fresh set of managers, for each test. The
 * constructor saves the pages' attachments with labels, content types, comments and creation
 * times. images runs getImageAttachmentsForParameters from a given current page and sorts the file
 * names, so those checks ignore order, while sorted and fileNames keep the manager's order for the
 * sort test. notes.txt, being text/plain, is absent from every expected list, whereas c.gif, whose
 * content type is null, is still found.
 */
package com.galveza.confluence.plugins.imageslider.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.galveza.confluence.plugins.imageslider.exceptions.ImageSliderException;
import com.galveza.confluence.plugins.imageslider.rest.model.Location;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DefaultImageSliderManagerTest {
    private final AttachmentManager attachments = new AttachmentManager();
    private final PageManager pages = new PageManager();
    private final ImageSliderManager manager = new DefaultImageSliderManager(attachments, pages, new PredefinedSearchBuilder(),
            new SearchManager(attachments), new I18nResolver("imageslider"));
    // Home (DS) and Zoo (DS) are current pages, Sketch (OT) a draft; page dates rise with the title: Home, Sketch, Zoo
    private final Page home = page(new Page("DS", "Home", "", null, new Date(10), new Date(30), "current"));
    /**
     * Zoo's creation date (30) is later than Home's (10), but its modification date (10) is
     * earlier than Home's (30). This is what makes the reversed creation and modification sorts
     * below start with different pages.
     */
    private final Page zoo = page(new Page("DS", "Zoo", "", null, new Date(30), new Date(10), "current"));
    private final Page sketch = page(new Draft("OT", "Sketch", "", null, new Date(20)));

    DefaultImageSliderManagerTest() {
        // The comments a to e and the creation times 1 to 5 both put the images in the order
        // b.jpg, c.gif, a.png, d.png, e.png. That is the order the default and comment sorts are
        // expected to give.
        attach(home, "a.png", "image/png", "c", 3, "cats");
        attach(home, "b.jpg", "image/jpeg", "a", 1, "dogs");
        attach(home, "notes.txt", "text/plain", "z", 2, "cats");
        attach(zoo, "c.gif", null, "b", 2, "cats", "dogs");
        attach(sketch, "d.png", "image/png", "d", 4, "cats");
        attach(sketch, "e.png", "image/png", "e", 5, "dogs");
    }

    private Page page(Page page) {
        pages.saveContentEntity(page);
        return page;
    }

    private void attach(Page page, String fileName, String contentType, String comment, long created, String... labels) {
        attachments.saveAttachment(new Attachment(page, fileName, contentType, comment, new Date(created), null, labels));
    }

    private List<String> images(Page current, String spaces, String pageTitles, String labels, String sort, boolean reverse, int max) throws ImageSliderException {
        // The current page's own space key is passed as the current space, so @self in spaces
        // refers to that page's space.
        return names(manager.getImageAttachmentsForParameters(current, current.getSpaceKey(), spaces, pageTitles, labels, sort, reverse, max));
    }

    private List<String> images(String spaces, String pageTitles, String labels) throws ImageSliderException {
        // These are the defaults for most checks: Home as the current page, no sort, no reverse,
        // and a limit of 1000.
        return images(home, spaces, pageTitles, labels, null, false, 1000);
    }

    private static List<String> names(Collection<Attachment> found) {
        return found.stream().map(Attachment::getFileName).sorted().collect(Collectors.toList());
    }

    @Test
    void labelsSearchAllSpacesOrTheGivenOnes() throws Exception {
        // With labels alone, every space is searched, drafts included, and an image matches if it
        // has any of the labels. The labels value " cats ," reads as just cats, because blanks and
        // empty parts are dropped.
        assertEquals(List.of("a.png", "c.gif", "d.png"), images(null, null, "cats"));
        assertEquals(List.of("a.png", "c.gif"), images("@self", null, " cats ,"));
        assertEquals(List.of("d.png", "e.png"), images("OT", null, "cats,dogs"));
    }

    @Test
    void pagesByKeyAndTitleByTitleAndSelf() throws Exception {
        // A page can be named as SPACE:Title or by its title alone. A title that matches no page,
        // such as Nowhere, is skipped without error, and pages combined with labels keep only the
        // images on those pages that carry a label.
        assertEquals(List.of("c.gif"), images(null, "DS:Zoo", null));
        assertEquals(List.of("c.gif"), images(null, "Zoo", null));
        assertEquals(List.of("a.png", "b.jpg"), images(null, "@self", null));
        assertEquals(List.of("b.jpg", "c.gif"), images(null, "@self, Zoo, Nowhere", "dogs"));
    }

    @Test
    void pagesAreFoundBeyondTheSiteSearchsFirstThousand() throws Exception {
        // Late and its image are saved only after 1000 more cats images have been added to Zoo.
        // late.png must be found both when Late is named by title and when it is the current page.
        for (int i = 0; i < 1000; i++) {
            attach(zoo, "f" + i + ".png", "image/png", "", 1, "cats");
        }
        Page late = page(new Page("DS", "Late", "", null, new Date(40), new Date(40), "current"));
        attach(late, "late.png", "image/png", "", 1, "cats");
        assertEquals(List.of("late.png"), images(null, "Late", "cats"));
        assertEquals(List.of("late.png"), images(late, null, null, null, null, false, 1000));
    }

    @Test
    void neitherPagesNorLabelsGivesTheCurrentPagesImages() throws Exception {
        // An empty labels value counts as no labels, so with neither pages nor labels the current
        // page's images are given. A limit of 1 on Sketch keeps d.png out of its two images.
        assertEquals(List.of("a.png", "b.jpg"), images(null, null, ""));
        assertEquals(List.of("d.png"), images(sketch, null, null, null, null, false, 1));
    }

    @Test
    void excludeLabelsRemoveImages() throws Exception {
        // A label with a leading minus removes the images carrying it; c.gif has both cats and
        // dogs, so it drops out. Exclusions need labels, pages or spaces to include from, or else
        // the manager throws with the message checked below.
        assertEquals(List.of("a.png", "d.png"), images(null, null, "cats,-dogs"));
        assertEquals(List.of("a.png"), images(null, "@self, Zoo", "-dogs"));
        assertEquals(List.of("d.png"), images("OT", null, "-dogs"));
        ImageSliderException onlyExcludes = assertThrows(ImageSliderException.class, () -> images(null, null, "-dogs"));
        assertEquals("Exclude labels alone are not allowed: give labels to include, pages or spaces as well.", onlyExcludes.getMessage());
    }

    @Test
    void sortOrdersAndReverse() throws Exception {
        // Reverse flips the whole list. The sorts by page fields are checked only through the
        // container of the first image.
        assertEquals(List.of("b.jpg", "c.gif", "a.png", "d.png", "e.png"), fileNames(sorted(null, false)));
        assertEquals(List.of("e.png", "d.png", "a.png", "c.gif", "b.jpg"), fileNames(sorted(null, true)));
        assertEquals(List.of("a.png", "b.jpg", "c.gif", "d.png", "e.png"), fileNames(sorted("fileName", false)));
        assertEquals(List.of("b.jpg", "c.gif", "a.png", "d.png", "e.png"), fileNames(sorted("comment", false)));
        // Reversed by title, Zoo comes first; reversed by creation date, Zoo (30) beats Home (10);
        // reversed by modification date, Home (30) beats Zoo (10).
        assertEquals(zoo, sorted("pageTitle", true).get(0).getContainer());
        assertEquals(zoo, sorted("pageCreationDate", true).get(0).getContainer());
        assertEquals(home, sorted("pageModificationDate", true).get(0).getContainer());
    }

    private List<Attachment> sorted(String sort, boolean reverse) throws ImageSliderException {
        return manager.getImageAttachmentsForParameters(home, "DS", null, null, "cats,dogs", sort, reverse, 1000);
    }

    private static List<String> fileNames(List<Attachment> found) {
        return found.stream().map(Attachment::getFileName).collect(Collectors.toList());
    }

    @Test
    void maxResultsLimitsSearchAndPages() throws Exception {
        // maxResults caps both a label search and the images of the named pages.
        assertEquals(2, images(home, null, null, "cats,dogs", null, false, 2).size());
        assertEquals(1, images(home, null, "@self", null, null, false, 1).size());
    }

    @Test
    void attachmentsForLocations() {
        // A location gives a space key or a page id, plus labels written with their namespace
        // prefix, such as global:dogs; the attachments are read from the result's values(). With
        // no labels, a location takes every image of its page or space, and the second argument
        // caps the total: here 2 out of the four images of Home and OT.
        assertEquals(List.of("b.jpg"), names(manager.getAttachmentsForLocations(List.of(location(null, home.getId(), "global:dogs")), 10).values()));
        assertEquals(List.of("b.jpg", "c.gif", "e.png"), names(manager.getAttachmentsForLocations(List.of(location("DS", null, "global:dogs"), location("OT", null, "global:dogs")), 10).values()));
        assertEquals(2, manager.getAttachmentsForLocations(List.of(location(null, home.getId(), null), location("OT", null, null)), 2).size());
        assertEquals(1, manager.getAttachmentsForLocations(List.of(location(null, null, "global:cats")), 1).size());
    }

    private static Location location(String spaceKey, Long pageId, String label) {
        Location location = new Location();
        location.setSpaceKey(spaceKey);
        // The page id goes into the page key as a string, and a null argument leaves that part of
        // the location unset.
        location.setPageKey(pageId == null ? null : pageId.toString());
        location.setLabels(label == null ? null : Set.of(label));
        return location;
    }
}
