package com.atlassian.sal.api.message;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Stand-in for SAL's I18nResolver: reads the texts of a plug-in's i18n properties; a missing key reads as itself. */
public class I18nResolver {
    private final ResourceBundle bundle;

    public I18nResolver(String location) {
        this.bundle = ResourceBundle.getBundle(location);
    }

    public String getText(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
