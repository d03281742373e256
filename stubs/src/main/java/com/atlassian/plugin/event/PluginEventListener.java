package com.atlassian.plugin.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the plug-in framework's PluginEventListener: marks a method that receives plug-in events. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginEventListener {
}
