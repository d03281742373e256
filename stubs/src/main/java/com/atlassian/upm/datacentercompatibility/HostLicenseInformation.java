package com.atlassian.upm.datacentercompatibility;

/** Stand-in for UPM's compatibility HostLicenseInformation: the host's licence as analytics reports it. */
public interface HostLicenseInformation {
    boolean isDataCenter();

    String getServerId();
}
