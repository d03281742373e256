package com.atlassian.confluence.macro.params;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Confluence's MacroParamUtils: reads macro parameter values. */
public class MacroParamUtils {
    /** Splits at commas, trims each part and leaves empty parts out; none for null. */
    public static List<String> parseCommaSeparatedStrings(String value) {
        List<String> result = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }
}
