package com.atlassian.confluence.pages.attachments;

/** Stand-in for Confluence's ImageDetails: the size of an image attachment. */
public class ImageDetails {
    private final int width;
    private final int height;

    public ImageDetails(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
