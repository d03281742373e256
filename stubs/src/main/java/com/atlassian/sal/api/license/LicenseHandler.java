package com.atlassian.sal.api.license;

/** Stand-in for SAL's LicenseHandler: the host's server id. */
public class LicenseHandler {
    private final String serverId;

    public LicenseHandler(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
