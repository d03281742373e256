package com.atlassian.upm.api.license.event;

/** Stand-in for UPM's PluginLicenseRemovedEvent: the plug-in's licence was removed. */
public class PluginLicenseRemovedEvent {
}
