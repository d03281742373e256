package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** Stand-in for UPM's PluginLicense: a licence with its error, if any, and whether it is an evaluation. */
public class PluginLicense {
    private final LicenseError error;
    private final boolean evaluation;

    public PluginLicense(LicenseError error, boolean evaluation) {
        this.error = error;
        this.evaluation = evaluation;
    }

    public Option<LicenseError> getError() {
        return Option.option(error);
    }

    public boolean isEvaluation() {
        return evaluation;
    }
}
