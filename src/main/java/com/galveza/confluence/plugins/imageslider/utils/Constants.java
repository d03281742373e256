/*
 * Shared string constants: on/off values, the statistics setting name and its prefixed key, and
 * three slider type identifiers.
 */
package com.galveza.confluence.plugins.imageslider.utils;

public class Constants {
    public static final String PLUGIN_KEY_PREFIX = "com.galveza.confluence.plugins.imageslider";

    public static final String ENABLED = "on";
    public static final String DISABLED = "off";
    public static final String SEND_STATISTICS = "sendStatistics";
    /**
     * Joins the prefix and the setting name with a dot, giving the plugin key followed by
     * ".sendStatistics".
     */
    public static final String DB_SEND_STATISTICS = PLUGIN_KEY_PREFIX + "." + SEND_STATISTICS;

    public static final String CONTENT_SLIDER = "content-slider";
    public static final String IMAGE_SLIDER = "image-slider";
    public static final String CONTENTSLIDER_ENTRY = "contentslider-entry";
}
