package com.atlassian.upm.datacentercompatibility.impl;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

/** Stand-in for UPM's CompatibilityHostLicenseInformation: joins UPM's host licence and SAL's server id. */
public class CompatibilityHostLicenseInformation implements HostLicenseInformation {
    private final com.atlassian.upm.api.license.HostLicenseInformation upmInformation;
    private final LicenseHandler licenseHandler;

    public CompatibilityHostLicenseInformation(com.atlassian.upm.api.license.HostLicenseInformation upmInformation, LicenseHandler licenseHandler) {
        this.upmInformation = upmInformation;
        this.licenseHandler = licenseHandler;
    }

    @Override
    public boolean isDataCenter() {
        return upmInformation.isDataCenter();
    }

    @Override
    public String getServerId() {
        return licenseHandler.getServerId();
    }
}
