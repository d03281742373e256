package com.atlassian.upm.api.license.event;

/** Stand-in for UPM's PluginLicenseUpdatedEvent: the plug-in's licence was updated. */
public class PluginLicenseUpdatedEvent {
}
