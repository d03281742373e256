package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for UPM's PluginLicenseManager: the plug-in has no licence. Only a test's own call to
 * {@link #setLicense} sets, changes or removes one; each publishes its licence event.
 */
public class PluginLicenseManager {
    private final String pluginKey;
    private final PluginLicenseEventRegistry registry;
    private PluginLicense license;

    public PluginLicenseManager(String pluginKey, PluginLicenseEventRegistry registry) {
        this.pluginKey = pluginKey;
        this.registry = registry;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    public void setLicense(PluginLicense newLicense) {
        Object event = newLicense == null ? new PluginLicenseRemovedEvent()
                : license == null ? new PluginLicenseAddedEvent() : new PluginLicenseUpdatedEvent();
        license = newLicense;
        registry.publish(event);
    }
}
