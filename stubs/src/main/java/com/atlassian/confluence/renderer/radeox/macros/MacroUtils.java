package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Confluence's MacroUtils: a fresh Velocity context for a macro. */
public class MacroUtils {
    /**
     * Empty here, unlike Confluence's, which holds its default helpers.
     */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
