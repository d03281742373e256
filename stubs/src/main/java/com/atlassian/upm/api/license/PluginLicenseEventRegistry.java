package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;

/** Stand-in for UPM's PluginLicenseEventRegistry: hands the plug-in's licence events to the listeners registered with it. */
public class PluginLicenseEventRegistry extends EventPublisher {
}
