package com.atlassian.plugin;

/** Stand-in for the plug-in framework's Plugin: a loaded plug-in, known by its key. */
public interface Plugin {
    String getKey();
}
