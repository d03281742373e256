package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Atlassian's BandanaManager: settings kept in memory under their key (the stand-in has only the global context). */
public class BandanaManager {
    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(ConfluenceBandanaContext context, String key) {
        return values.get(key);
    }

    public void setValue(ConfluenceBandanaContext context, String key, Object value) {
        values.put(key, value);
    }
}
