package com.atlassian.upm.api.license.event;

/** Stand-in for UPM's PluginLicenseAddedEvent: the plug-in's licence was added. */
public class PluginLicenseAddedEvent {
}
