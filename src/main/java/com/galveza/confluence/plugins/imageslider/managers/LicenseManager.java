/*
 * Turns the plugin's license state, read through the UPM PluginLicenseManager, into a
 * LicenseException that carries a localized title and detail resolved by I18nResolver. A normal
 * return from checkLicense means a license is present and reports no error. Spring injects both
 * host services through the constructor.
 */
package com.galveza.confluence.plugins.imageslider.managers;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galveza.confluence.plugins.imageslider.exceptions.LicenseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    @ComponentImport
    private final I18nResolver i18nResolver;

    @Autowired
    public LicenseManager(PluginLicenseManager licenseManager, I18nResolver i18nResolver) {
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Checks if the license can be validated properly.
     * 
     * @throws LicenseException
     *             if the license cannot be verified to be valid
     */
    public void checkLicense() throws LicenseException {

        // With no license defined, control goes to the else branch, which throws the
        // missing-license title with the purchase hint.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                // Only an expired evaluation license gets the evaluation-expired title plus the
                // purchase hint. An expired paid license falls through to the generic error below.
                if (pluginLicense.getError().get().name().equals(LicenseError.EXPIRED.name()) && pluginLicense.isEvaluation()) {
                    throw new LicenseException(i18nResolver.getText("com.galveza.confluence.plugins.imageslider.license.evaluation.expired"), i18nResolver.getText("com.galveza.confluence.plugins.imageslider.license.purchase"));
                }
                // The detail key ends with the error's enum name, so an expired paid license
                // resolves "...license.error.EXPIRED".
                throw new LicenseException(i18nResolver.getText("com.galveza.confluence.plugins.imageslider.license.error"), i18nResolver.getText("com.galveza.confluence.plugins.imageslider.license.error." + pluginLicense.getError().get().name()));
            }
        } else {
            throw new LicenseException(i18nResolver.getText("com.galveza.confluence.plugins.imageslider.license.missing"), i18nResolver.getText("com.galveza.confluence.plugins.imageslider.license.purchase"));
        }
    }
}
