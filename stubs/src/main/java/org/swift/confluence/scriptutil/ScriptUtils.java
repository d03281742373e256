package org.swift.confluence.scriptutil;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

import java.util.Map;

/** Stand-in for Bob Swift's ScriptUtils: what analytics reports of host, plug-in and client, and the read-only mode (system property confluence.readonly). */
public class ScriptUtils {
    public static Map<String, String> getHostInfo(HostLicenseInformation hostLicenseInformation) {
        return Map.of("serverId", hostLicenseInformation.getServerId(), "dataCenter", String.valueOf(hostLicenseInformation.isDataCenter()));
    }

    public static Map<String, String> getPluginInfo(PluginLicenseManager licenseManager) {
        return Map.of("pluginKey", licenseManager.getPluginKey(), "licensed", String.valueOf(licenseManager.getLicense().isDefined()));
    }

    public static Map<String, String> getClientInfo() {
        return Map.of("java", System.getProperty("java.version"), "os", System.getProperty("os.name"));
    }

    public static boolean isReadOnly() {
        return Boolean.getBoolean("confluence.readonly");
    }
}
