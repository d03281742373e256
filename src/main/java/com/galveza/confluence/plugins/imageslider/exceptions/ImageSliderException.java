/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.galveza.confluence.plugins.imageslider.exceptions;

public class ImageSliderException extends Exception {
    public ImageSliderException(String message) {
        super(message);
    }
}
