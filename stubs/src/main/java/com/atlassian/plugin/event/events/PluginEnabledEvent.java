package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Stand-in for the plug-in framework's PluginEnabledEvent: a plug-in was enabled. */
public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
