/*
 * Tests LicenseManager.checkLicense against an in-memory PluginLicenseManager. Each test sets a
 * licence, or leaves none, and assertRefused checks the message and description of the
 * LicenseException that is thrown. A licence without an error passes. Having no licence, or having
 * an expired evaluation, asks the user to buy one; an expired non-evaluation licence and a user
 * mismatch are named in the description.
 */
package com.galveza.confluence.plugins.imageslider.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galveza.confluence.plugins.imageslider.exceptions.LicenseException;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {
    /**
     * Each test starts with no licence, because JUnit gives every test a new instance and so a new
     * manager.
     */
    private final PluginLicenseManager licenses = new PluginLicenseManager("com.galveza.confluence.plugins.imageslider", new PluginLicenseEventRegistry());
    private final LicenseManager manager = new LicenseManager(licenses, new I18nResolver("imageslider"));

    private void assertRefused(String message, String description) {
        LicenseException refused = assertThrows(LicenseException.class, manager::checkLicense);
        assertEquals(message, refused.getMessage());
        assertEquals(description, refused.getDescription());
    }

    @Test
    void withoutALicenseItAsksToBuyOne() {
        assertRefused("Image Slider is not licensed.", "Please ask your administrator to buy or renew a license for Image Slider in the Universal Plugin Manager.");
    }

    @Test
    void anExpiredEvaluationAsksToBuyOne() {
        licenses.setLicense(new PluginLicense(LicenseError.EXPIRED, true));
        assertRefused("The evaluation license of Image Slider has expired.", "Please ask your administrator to buy or renew a license for Image Slider in the Universal Plugin Manager.");
    }

    @Test
    void anotherErrorNamesIt() {
        licenses.setLicense(new PluginLicense(LicenseError.EXPIRED, false));
        assertRefused("The license of Image Slider is not valid.", "The license has expired.");
        // An evaluation licence with an error other than expiry is not treated as an expired
        // evaluation; its error is named instead.
        licenses.setLicense(new PluginLicense(LicenseError.USER_MISMATCH, true));
        assertRefused("The license of Image Slider is not valid.", "The license is for fewer users than this Confluence has.");
    }

    @Test
    void aValidLicensePasses() throws LicenseException {
        licenses.setLicense(new PluginLicense(null, false));
        // The test passes as long as checkLicense throws nothing.
        manager.checkLicense();
    }
}
