/*
 * Drives a running Confluence server over HTTP and through its managers, and checks the plug-in's
 * REST image lookup, its getting-started redirect, macro rendering and the analytics events it
 * logs. The analytics checks read what logged captures from standard error while a request or
 * licence change runs, and look for text of the form "analytics event <collection>: <data>". All
 * tests share one server, so a test that changes a stored setting puts it back in a finally block.
 */
package com.galveza.confluence.plugins.imageslider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galveza.confluence.plugins.imageslider.utils.Constants;

import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Confluence;

class ConfluenceJobsTest extends ConfluenceTestBase {

    @Test
    void restGivesTheImagesOfTheLocations() throws Exception {
        // There are two locations here: the cats label on the Gallery page, given by its id, and
        // the dogs label in space DS with the page part between the colons left empty. The test
        // expects cat.png, kitten.png and dog.png in the JSON.
        HttpResponse<String> images = get("/rest/imageslider/1.0/images/locations?locations=DS:" + pageId("Gallery") + ":cats&locations=DS::dogs&maxImages=10");
        assertEquals(200, images.statusCode());
        for (String name : new String[] {"cat.png", "kitten.png", "dog.png"}) {
            assertTrue(images.body().contains("\"downloadPath\":\"/download/attachments/" + pageId("Gallery") + "/" + name + "\""), images.body());
        }
        assertTrue(images.body().contains("\"comment\":\"A brown dog\""));
        // Each image entry must carry a numeric id, then a preview urlPath on the page, then
        // numeric created and modified times, and then the title, in that order.
        assertTrue(images.body().matches(".*\"id\":\\d+,.*\"urlPath\":\"/display/DS/Gallery\\?preview=.*\"created\":\\d+,\"modified\":\\d+,\"title\":\"dog.png\".*"), images.body());
        // Splitting at n occurrences of "id" gives n+1 parts, so subtracting one counts the
        // images; maxImages=1 must cap the result at one.
        assertEquals(1, get("/rest/imageslider/1.0/images/locations?locations=DS::cats&maxImages=1").body().split("\"id\"").length - 1);
        // With no locations parameter the call gives an empty JSON array.
        assertEquals("[]", get("/rest/imageslider/1.0/images/locations").body());
    }

    @Test
    void gettingStartedRedirectsToTheDocumentation() throws Exception {
        HttpResponse<String> response = get("/plugins/servlet/imageslider/gettingstarted");
        assertEquals(302, response.statusCode());
        assertEquals("https://docs.example/img/doc", response.headers().firstValue("Location").get());
    }

    @Test
    void contentsliderEntryShowsItsBodyConverted() throws Exception {
        assertTrue(get("/display/DS/Home").body().contains("<h2>contentslider-entry</h2>\n<p>An entry on its own</p>"));
    }

    @Test
    void startAndStopLogInstallAndUninstall() throws Exception {
        // A one-element array lets the lambda keep the new instance, since a local variable
        // captured by a lambda must be effectively final. The next line stops that same instance,
        // so its uninstall event is logged too.
        Confluence[] another = new Confluence[1];
        assertTrue(logged(() -> another[0] = new Confluence(Paths.get("stubs/content"))).contains("analytics event install: {type=install}"));
        assertTrue(logged(another[0]::stop).contains("analytics event uninstall: {type=uninstall}"));
    }

    @Test
    void createdSliderMacrosAreReportedWhileStatisticsAreOn() throws Exception {
        String slider = "<ac:structured-macro ac:name=\"image-slider\"><ac:parameter ac:name=\"maxImages\">3</ac:parameter></ac:structured-macro>";
        // os_username=bob makes bob the requesting user, and the event below must show him as
        // userkey=bob.
        String created = logged(() -> post("/pages/createpage.action?os_username=bob", Map.of("spaceKey", "DS", "title", "Sliders on", "content", slider)));
        long id = pageId("Sliders on");
        assertTrue(created.contains("analytics event macroconfiguration: "), created);
        assertTrue(created.contains("macroName=image-slider") && created.contains("parameters={maxImages=3}") && created.contains("action=save"), created);
        assertTrue(created.contains("pageid=" + id) && created.contains("userkey=bob") && created.contains("macroid="), created);
        // Saving must also have written an ac:macro-id attribute into the stored page body.
        assertTrue(confluence.pageManager.getPage(id).getBodyAsString().contains("ac:macro-id=\""));

        // A page holding only a contentslider-entry macro logs no event, while an unclosed
        // content-slider tag logs an error event.
        assertFalse(logged(() -> post("/pages/createpage.action", Map.of("spaceKey", "DS", "title", "Entry only",
                "content", "<ac:structured-macro ac:name=\"contentslider-entry\"></ac:structured-macro>"))).contains("analytics event"));
        assertTrue(logged(() -> post("/pages/createpage.action", Map.of("spaceKey", "DS", "title", "Broken", "content", "<ac:structured-macro ac:name=\"content-slider\">")))
                .contains("analytics event error: "));

        // Storing DISABLED under DB_SEND_STATISTICS turns reporting off. The finally block stores
        // null again, so the later tests on the shared server see the setting unset.
        confluence.bandanaManager.setValue(new ConfluenceBandanaContext(), Constants.DB_SEND_STATISTICS, Constants.DISABLED);
        try {
            assertFalse(logged(() -> post("/pages/createpage.action", Map.of("spaceKey", "DS", "title", "Sliders off", "content", slider))).contains("analytics event"));
        } finally {
            confluence.bandanaManager.setValue(new ConfluenceBandanaContext(), Constants.DB_SEND_STATISTICS, null);
        }
    }

    @Test
    void licenceChangesAreReported() throws Exception {
        // A licence without an error is reported as added, a later one with an error as updated,
        // and null as removed. The order matters, because each call replaces the licence set by
        // the call before it.
        assertTrue(logged(() -> confluence.pluginLicenseManager.setLicense(new PluginLicense(null, false))).contains("analytics event licensed: {type=licenseadded}"));
        assertTrue(logged(() -> confluence.pluginLicenseManager.setLicense(new PluginLicense(LicenseError.EXPIRED, false))).contains("analytics event licensed: {type=licenseupdated}"));
        assertTrue(logged(() -> confluence.pluginLicenseManager.setLicense(null)).contains("analytics event licensed: {type=licenseremoved}"));
    }
}
