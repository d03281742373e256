package com.atlassian.upm.api.license.entity;

/** Stand-in for UPM's LicenseError: why a plug-in licence is not valid. */
public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, ROLE_UNDEFINED, VERSION_MISMATCH
}
