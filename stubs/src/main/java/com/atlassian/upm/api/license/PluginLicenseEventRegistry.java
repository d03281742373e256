package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;

/** Stand-in for UPM's PluginLicenseEventRegistry: hands the plug-in's licence events to the listeners registered with it. */
public class PluginLicenseEventRegistry {
    private final EventPublisher listeners = new EventPublisher();

    public void register(Object listener) {
        listeners.register(listener);
    }

    public void unregister(Object listener) {
        listeners.unregister(listener);
    }

    void publish(Object event) {
        listeners.publish(event);
    }
}
