package com.atlassian.confluence.pages.attachments;

import com.atlassian.confluence.pages.Attachment;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Stand-in for Confluence's ImageDetailsManager: reads an image attachment's size from its file with ImageIO. */
public class ImageDetailsManager {
    public ImageDetails getImageDetails(Attachment attachment) {
        try {
            BufferedImage image = attachment.getFile() == null ? null : ImageIO.read(attachment.getFile());
            return image == null ? null : new ImageDetails(image.getWidth(), image.getHeight());
        } catch (IOException e) {
            return null;
        }
    }
}
