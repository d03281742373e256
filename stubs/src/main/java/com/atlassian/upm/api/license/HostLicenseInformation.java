package com.atlassian.upm.api.license;

/** Stand-in for UPM's HostLicenseInformation: whether the host runs under a Data Center licence. */
public class HostLicenseInformation {
    private final boolean dataCenter;

    public HostLicenseInformation(boolean dataCenter) {
        this.dataCenter = dataCenter;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }
}
