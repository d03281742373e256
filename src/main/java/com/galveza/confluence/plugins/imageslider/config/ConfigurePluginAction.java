/*
 * Backs the plugin's admin form for one global setting, whether statistics are sent, which is kept
 * in Bandana under Constants.DB_SEND_STATISTICS. input shows the form, which reads its value
 * through getSendStatistics; that method falls back to Constants.ENABLED when nothing is stored.
 * save refuses GET requests unless itestAllow is "true", and refuses read-only mode. It then
 * requires confirm to be "true" before saveSendStatistics writes the submitted value. Failures are
 * reported as action errors whose i18n keys are built from the package name.
 */
package com.galveza.confluence.plugins.imageslider.config;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.galveza.confluence.plugins.imageslider.utils.Constants;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.swift.confluence.scriptutil.ScriptUtils;

public class ConfigurePluginAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    /**
     * logger
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * send statistics information
     */
    public String sendStatistics;

    /**
     * Previous send statistics information
     */
    public String prevSendStatistics;


    /* action parameters */
    public boolean isInvalidInput = false;
    private String itestAllow;
    public String confirm;

    /* Bandana Manager */
    private BandanaManager bandanaManager;

    /**
     * Package name used as the prefix of every i18n key here, so ".operation-not-supported" is
     * looked up as "com.galveza.confluence.plugins.imageslider.config.operation-not-supported".
     */
    private final String I18N_PREFIX_KEY = ConfigurePluginAction.class.getPackage().getName();

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Called to display the configure form
     */
    public String input() {
        return "input";
    }

    /**
     * Called when the configure form is submitted with "Save"
     */
    public String save() throws Exception {

        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        // The GET check runs before the read-only check, so a GET in read-only mode reports
        // operation-not-supported; itestAllow must equal "true" exactly to let a GET through.
        if (request.getMethod().equalsIgnoreCase("GET") && !"true".equals(itestAllow)) {
            addActionError(getText(I18N_PREFIX_KEY + ".operation-not-supported"));
            return "error";
        } else if (ScriptUtils.isReadOnly()) {
            addActionError(getText(I18N_PREFIX_KEY + ".readonly-warning-message"));
            return "error";
        }

        String result = "success";

        // A missing confirm parameter, or any value other than "true" in any letter case, fails
        // the save without touching Bandana.
        if (confirm == null || !confirm.equalsIgnoreCase("true")) {
            addActionError(getText(I18N_PREFIX_KEY + ".settings-couldnotsave-loginexpired"));
            result = "error";
        } else {
            if (!saveSendStatistics()) {
                result = "error";
            }
            // The success message is added only when saveSendStatistics returned true.
            if (result.equals("success")) {
                addActionMessage("Settings saved.");
            }
        }
        return result;
    }

    /**
     * Get the stored value (if any) for sendStatistics
     */
    public String getSendStatistics() {
        // When isInvalidInput is false, the stored value replaces whatever setSendStatistics put
        // in the field, so the form shows the persisted setting.
        if (!isInvalidInput) {
            try {
                sendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
                        Constants.DB_SEND_STATISTICS);
            } catch (Exception e) {
                log.error(e.getMessage());
                addActionError(getText(I18N_PREFIX_KEY + ".unableto-retrieve-previous-sendstatistics-setting"));
            }
            // A missing stored value, or a read that threw, shows as enabled.
            if (sendStatistics == null) {
                sendStatistics = Constants.ENABLED;
            }
            log.debug("retrieved sendStatistics: {}", sendStatistics);
        }


        return sendStatistics;
    }

    /**
     * Set sendStatistics
     */
    public void setSendStatistics(String sendStatistics) {
        this.sendStatistics = sendStatistics;
    }


    public boolean saveSendStatistics() {
        boolean ok = true;

        // The previous value is read before the write so it is kept in prevSendStatistics.
        prevSendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
                Constants.DB_SEND_STATISTICS);
        log.debug("saving: {}", sendStatistics);
        try {
            // A missing submitted value is stored as disabled, unlike a missing stored value,
            // which getSendStatistics reads as enabled.
            if (sendStatistics == null) {
                sendStatistics = Constants.DISABLED;
            }

            bandanaManager.setValue(new ConfluenceBandanaContext(),
                    Constants.DB_SEND_STATISTICS, sendStatistics);

        } catch (Exception e) {
            log.error(e.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".cannot-store-sendstatistics-setting"));
            ok = false;
        }
        return ok;
    }

    /**
     * A check to disallow users without admin perms to make changes
     */
    public boolean isPermitted() {
        // permissionManager comes from ConfluenceActionSupport; only users with application-wide
        // ADMINISTER permission pass.
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    public void setItestAllow(String itestAllow) {
        this.itestAllow = itestAllow;
    }
}
