package com.galveza.confluence.plugins.imageslider.managers;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.galveza.confluence.plugins.imageslider.exceptions.ImageSliderException;
import com.galveza.confluence.plugins.imageslider.rest.model.Location;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public interface ImageSliderManager {
    /**
     * Returns image attachments based on the parameters. It gathers all the
     * attachments that are linked to a given set of pages by the given labels.
     * If only labels are specified, attachments with these labels are searched
     * in the given spaces. If neither pages nor labels are specified, all
     * attachments of the current page will be assembled for the slider.
     * 
     * @param currentContentEntityObject
     *            The content the slider is shown on
     * @param currentSpaceKey
     *            The key of the current space
     * @param spaces
     *            The name of the spaces to retrieve attachments from
     * @param pages
     *            The name of the pages to retrieve attachments from
     * @param labels
     *            The labels covering the searched attachments
     * @param sortOrder
     *            The field to order by
     * @param reverse
     *            Whether attachments should be listed in the reverse order of
     *            the given sorting attribute
     * @param maxResults
     *            The maximum amount of attachments to be returned
     * 
     * @return A list of image attachments based on the given parameters
     * @throws ImageSliderException
     *             if only exclude labels are given without pages or spaces
     */
    List<Attachment> getImageAttachmentsForParameters(ContentEntityObject currentContentEntityObject, String currentSpaceKey, String spaces, String pages, String labels, String sortOrder, boolean reverse, int maxResults) throws ImageSliderException;

    /**
     * Creates the html for an error on the license check.
     * 
     * @param title
     *            The general error title
     * @param text
     *            Detailled information about the error
     * @return the html to display the error
     */
    String renderLicenseError(String title, String text);

    /**
     * Returns a list of attachments based on the given locations.
     * 
     * @param locations
     *            a list of locations which define the labels and the
     *            corresponding pages and/or spaces where they should be
     *            considered
     * @param limit
     *            the maximum amount of attachments to be returned
     * 
     * @return a list of attachments based on the given locations
     */
    Map<Long, Attachment> getAttachmentsForLocations(List<Location> locations, int limit);

}
