/*
 * Checks the HTML that the plug-in's macros render on the sample page Home, and the administration
 * form for the statistics setting, all over HTTP against the shared server. licensedHome sets a
 * valid licence only while Home is fetched and cuts out the part under one macro's h2 heading, so
 * each rendering test sees one macro alone. all collects group 1 of each regex match in document
 * order. The settings tests read and write DB_SEND_STATISTICS through the Bandana manager, and
 * some of them leave their value stored for later tests.
 */
package com.galveza.confluence.plugins.imageslider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galveza.confluence.plugins.imageslider.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ViewsTest extends ConfluenceTestBase {
    private static final String CONFIGURE = "/admin/plugins/imageslider/";

    /** The sample page Home, rendered with a licence set by the test, from the heading of one macro to the next. */
    private static String licensedHome(String heading) throws Exception {
        // The licence is removed in finally even when the request fails, so the unlicensed test is
        // not affected by the licensed ones.
        confluence.pluginLicenseManager.setLicense(new PluginLicense(null, false));
        try {
            String home = get("/display/DS/Home").body();
            // The section starts at this heading's h2. The next h2 is searched from index 4, past
            // this heading's own tag, and if none follows, the section runs to the end of the
            // page. For an unknown heading, indexOf gives -1 and substring throws.
            String section = home.substring(home.indexOf("<h2>" + heading + "</h2>"));
            return section.substring(0, section.indexOf("<h2>", 4) < 0 ? section.length() : section.indexOf("<h2>", 4));
        } finally {
            confluence.pluginLicenseManager.setLicense(null);
        }
    }

    private static List<String> all(String regex, String html) {
        List<String> found = new ArrayList<>();
        // find walks the matches from left to right. Only group 1 is kept, so every regex passed
        // in needs a capturing group.
        for (Matcher match = Pattern.compile(regex).matcher(html); match.find();) {
            found.add(match.group(1));
        }
        return found;
    }

    @Test
    void imageSliderContainerCarriesItsLocations() throws Exception {
        // (?s) lets . match newlines, so the container may sit anywhere in the section. Its id
        // must end in digits, and its locations must be joined by semicolons.
        assertTrue(licensedHome("image-slider").matches("(?s).*<div class=\"imageslider\" id=\"image-slider-\\d+\" data-locations=\"DS::cats;DS::dogs\" data-max-images=\"10\"></div>.*"));
    }

    @Test
    void contentSlidersHoldTheEntriesBodies() throws Exception {
        // Each slide's body is taken up to the first closing div, so these expectations suit
        // bodies without nested divs. [^"]* allows further classes after imageslider-slide.
        assertEquals(List.of("<p>First slide: <strong>cats</strong></p>", "<p>Second slide: dogs</p>"), all("<div class=\"imageslider-slide[^\"]*\">(.*?)</div>", licensedHome("content-slider")));
        String old = licensedHome("contentslider (deprecated)");
        // The deprecated slider's slides carry the extra imageslider-padded class, and its markup
        // must include the width and background-color styles.
        assertEquals(List.of("<p>Old slider, first entry</p>", "<p>Old slider, second entry</p>"), all("<div class=\"imageslider-slide imageslider-padded\">(.*?)</div>", old));
        assertTrue(old.contains("width:500px;") && old.contains("background-color:lavender;"));
    }

    @Test
    void imageSlidersShowTheImagesInTheirSortOrderWithCaptions() throws Exception {
        String imageslider = licensedHome("imageslider (deprecated)");
        // The lists are compared as found, not sorted, because the images must come in the macro's
        // sort order and the captions must follow in that same order.
        assertEquals(List.of("dog.png", "cat.png", "kitten.png"), all("<img src=\"/download/attachments/\\d+/(.*?)\"", imageslider));
        assertEquals(List.of("A brown dog", "A ginger cat", "A sleepy kitten"), all("<p class=\"imageslider-caption\">(.*?)</p>", imageslider));
        assertTrue(imageslider.contains("width:48px;height:36px;"), imageslider);
        String galleryslider = licensedHome("galleryslider (deprecated)");
        assertEquals(List.of("kitten.png", "cat.png"), all("<img src=\"/download/attachments/\\d+/(.*?)\"", galleryslider));
        assertEquals(List.of("A sleepy kitten", "A ginger cat"), all("<p class=\"imageslider-caption\">(.*?)</p>", galleryslider));
        assertTrue(galleryslider.contains("width:600px;height:400px;background-color:black;"), galleryslider);
    }

    @Test
    void withoutALicenceTheSlidersShowTheLicenceError() throws Exception {
        String home = get("/display/DS/Home").body();
        // With no licence set, five macros on Home must show the licence error. Splitting with
        // limit -1 keeps trailing empty parts, so n occurrences always give n+1 parts. The
        // standalone contentslider-entry must still show its body.
        assertEquals(5, home.split("<p><strong>Image Slider is not licensed.</strong></p>\\s*<p>Please ask your administrator to buy", -1).length - 1, home);
        assertTrue(home.contains("<p>An entry on its own</p>"));
    }

    @Test
    void configureShowsTheStoredSetting() throws Exception {
        String form = get(CONFIGURE + "configure.action").body();
        // The form must post back to doconfigure.action and carry the hidden confirm field that
        // the save checks for.
        assertTrue(form.contains("<form method=\"post\" action=\"doconfigure.action\">") && form.contains("<input type=\"hidden\" name=\"confirm\" value=\"true\">"), form);
        assertTrue(form.contains("value=\"on\" checked>"), form);
    }

    @Test
    void saveStoresOffWithoutTheCheckboxAndOnWithIt() throws Exception {
        // A browser sends nothing for an unchecked checkbox, so posting only confirm must store
        // DISABLED and show the box unchecked. Adding sendStatistics=on must store ENABLED.
        String saved = post(CONFIGURE + "doconfigure.action", Map.of("confirm", "true")).body();
        assertTrue(saved.contains("Settings saved.") && saved.contains("value=\"on\">"), saved);
        assertEquals(Constants.DISABLED, confluence.bandanaManager.getValue(new ConfluenceBandanaContext(), Constants.DB_SEND_STATISTICS));
        assertTrue(post(CONFIGURE + "doconfigure.action", Map.of("confirm", "true", "sendStatistics", "on")).body().contains("Settings saved."));
        assertEquals(Constants.ENABLED, confluence.bandanaManager.getValue(new ConfluenceBandanaContext(), Constants.DB_SEND_STATISTICS));
    }

    @Test
    void saveRefusesWithoutConfirmByGetAndInReadOnlyMode() throws Exception {
        // There are three refusals: a post without confirm, a GET even with confirm, and a post
        // while the confluence.readonly system property is true. The property is cleared in
        // finally because system properties are shared by the whole JVM.
        assertTrue(post(CONFIGURE + "doconfigure.action", Map.of()).body().contains("The settings could not be saved: your login may have expired."));
        assertTrue(get(CONFIGURE + "doconfigure.action?confirm=true").body().contains("This operation is not supported."));
        System.setProperty("confluence.readonly", "true");
        try {
            assertTrue(post(CONFIGURE + "doconfigure.action", Map.of("confirm", "true")).body().contains("Confluence is in read-only mode"));
        } finally {
            System.clearProperty("confluence.readonly");
        }
    }

    @Test
    void configureIsForAdministratorsOnly() throws Exception {
        // Requests as bob get 403 for both the form and the save. Storing ENABLED first and
        // reading it back afterwards shows that the refused post changed nothing.
        assertEquals(403, get(CONFIGURE + "configure.action?os_username=bob").statusCode());
        confluence.bandanaManager.setValue(new ConfluenceBandanaContext(), Constants.DB_SEND_STATISTICS, Constants.ENABLED);
        assertEquals(403, post(CONFIGURE + "doconfigure.action?os_username=bob", Map.of("confirm", "true")).statusCode());
        assertEquals(Constants.ENABLED, confluence.bandanaManager.getValue(new ConfluenceBandanaContext(), Constants.DB_SEND_STATISTICS));
    }
}
