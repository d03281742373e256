package com.galveza.confluence.plugins.imageslider.exceptions;

/**
 * Thrown when the plugin's license cannot be verified to be valid.
 */
public class LicenseException extends Exception {
    private final String description;

    public LicenseException(String message, String description) {
        super(message);
        this.description = description;
    }

    /**
     * @return Detailled information about the license problem
     */
    public String getDescription() {
        return description;
    }
}
