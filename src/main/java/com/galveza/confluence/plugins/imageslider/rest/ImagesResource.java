/*
 * Serves an anonymous JSON GET endpoint that turns location strings into image metadata. Each
 * repeated "locations" query value is parsed into a Location by getLocation. The list and the
 * "maxImages" limit go to the injected ImageSliderManager, which returns attachments keyed by id.
 * Each attachment is copied into an Image, and the list is returned with status 200.
 */
package com.galveza.confluence.plugins.imageslider.rest;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.galveza.confluence.plugins.imageslider.managers.DefaultImageSliderManager;
import com.galveza.confluence.plugins.imageslider.managers.ImageSliderManager;
import com.galveza.confluence.plugins.imageslider.rest.model.Image;
import com.galveza.confluence.plugins.imageslider.rest.model.Location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/images")
@Produces({"application/json;charset=UTF-8"})
public class ImagesResource {
    private final ImageSliderManager imageSliderManager;

    public ImagesResource(ImageSliderManager imageSliderManager) {
        this.imageSliderManager = imageSliderManager;
    }
    @AnonymousAllowed
    @GET
	@Path("/locations")
    public Response getImagesForLocations(@QueryParam("locations") List<String> locationStrings,
                                            @QueryParam("maxImages") @DefaultValue("1000") String limit) {
        final List<Location> locations = new LinkedList<>();
        for (String locationString : locationStrings) {
            locations.add(getLocation(locationString));
        }
        // The default "1000" applies only when maxImages is absent; a non-numeric value makes
        // parseInt throw, so the request fails instead of using the default.
        final Map<Long, Attachment> attachments = imageSliderManager.getAttachmentsForLocations(locations, Integer.parseInt(limit));
        final List<Image> images = new LinkedList<>();
        // The map key becomes the Image id, and images follow the map's iteration order.
        attachments.forEach((id, attachment) -> images.add(new Image(
                        id,
                        attachment.getDownloadPath(),
                        attachment.getUrlPath(),
                        attachment.getVersionComment(),
                        attachment.getCreationDate(),
                        attachment.getLastModificationDate(),
                        attachment.getDisplayTitle())
                ));
        return Response.ok(images).build();
    }

    // Parses "spaceKey:pageKey:label1,label2"; empty parts are left unset.
    private Location getLocation(String locationString) {
        // String.split drops trailing empty parts, so "DOC:" yields length 1 and "DOC:home:"
        // yields length 2 with no labels set, while "DOC::a,b" keeps the empty middle part.
        String[] parsedLocation = locationString.split(":");
        final Location location = new Location();
        if (parsedLocation.length > 0) {
            if (StringUtils.isNotEmpty(parsedLocation[0])) {
                location.setSpaceKey(parsedLocation[0]);
            }
            if (parsedLocation.length > 1) {
                if (StringUtils.isNotEmpty(parsedLocation[1])) {
                    location.setPageKey(parsedLocation[1]);
                }
                if (parsedLocation.length > 2) {
                    List<String> labels = Arrays.asList(parsedLocation[2].split(","));
                    Set<String> labelsSet = new HashSet<>();
                    // Each label gets the manager's global namespace prefix, and the set collapses
                    // duplicates, so "a,a,b" becomes two prefixed labels.
                    labels.forEach(label -> labelsSet.add(DefaultImageSliderManager.LABEL_GLOBAL_NAMESPACE + label));
                    location.setLabels(labelsSet);
                }
            }
        }
        return location;
    }
}
