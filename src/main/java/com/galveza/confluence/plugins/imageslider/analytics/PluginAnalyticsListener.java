/*
 * Listens for plugin, page and license events in Confluence and turns them into analytics posts
 * through one PluginAnalyticsHelper. Every handler first checks the send-statistics setting in
 * global Bandana storage, which counts as enabled unless a stored value says otherwise. The
 * constructor registers the bean with both the event publisher and the license event registry, and
 * destroy posts an uninstall event before unregistering from both. Page creation is the busiest
 * path: the page body is scanned for slider macros and each one found is reported with its
 * parameters and context, while a parse failure is reported as a macro configuration error.
 */
package com.galveza.confluence.plugins.imageslider.analytics;

import com.appfire.common.analytics.util.AnalyticEvent;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;
import com.galveza.confluence.plugins.imageslider.utils.Constants;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginAnalyticsListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(PluginAnalyticsListener.class);
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final PluginLicenseManager licenseManager;
    /**
     * Source of the send-statistics flag, read from the global Bandana context.
     */
    protected BandanaManager bandanaManager;
    private final XhtmlContent xhtmlManager;
    /**
     * Combines the UPM host license and the SAL license handler; used only to build the helper.
     */
    private final HostLicenseInformation hostLicenseInformation;
    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;

    private final PluginAnalyticsHelper pluginAnalyticsHelper;

    @Autowired
    public PluginAnalyticsListener(EventPublisher eventPublisher, PluginLicenseManager licenseManager,
                                   BandanaManager bandanaManager, XhtmlContent xhtmlManager,
                                   @ComponentImport com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                   @ComponentImport LicenseHandler licenseHandler,
                                   PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.eventPublisher = eventPublisher;
        // Registers this bean for its @EventListener methods; destroy undoes this.
        this.eventPublisher.register(this);
        this.licenseManager = licenseManager;
        this.bandanaManager = bandanaManager;
        this.xhtmlManager = xhtmlManager;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        // Also registers with the license event registry; destroy unregisters here too.
        this.pluginLicenseEventRegistry.register(this);
        hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
        pluginAnalyticsHelper = new PluginAnalyticsHelper(licenseManager, hostLicenseInformation);
    }

    /**
     * Runs for every plugin that is enabled, so the key check limits the install event to the
     * plugin whose key equals Constants.PLUGIN_KEY_PREFIX, ignoring case. Errors in the key or
     * setting lookup are logged, not rethrown.
     */
    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        Plugin thisPlugin = event.getPlugin();
        try {
            if (thisPlugin.getKey().equalsIgnoreCase(Constants.PLUGIN_KEY_PREFIX) && getSendStatistics().equalsIgnoreCase(Constants.ENABLED)) {
                pluginAnalyticsHelper.postInstallUninstallEvent(AnalyticEvent.Event.INSTALL);
            }
        }
        catch (Exception e) {
            log.error("Error in Analytics Listener : {}", e.getMessage());
        }
    }

    @EventListener
    public void onPageCreateEvent(final PageCreateEvent pageCreateEvent) {
        if(getSendStatistics().equalsIgnoreCase(Constants.ENABLED)) {
            try {
                // Scans the stored body of the new page. The handler runs once per macro
                // definition found, so a page with two image sliders posts two events.
                xhtmlManager.handleMacroDefinitions(pageCreateEvent.getPage().getBodyAsString(), new DefaultConversionContext(new RenderContext()),
                    new MacroDefinitionHandler() {
                        @Override
                        public void handle(MacroDefinition macroDefinition) {
                            String macroName = macroDefinition.getName();
                            // Only slider macros are reported; other macros on the page are
                            // ignored.
                            if (Constants.CONTENT_SLIDER.equals(macroName) || Constants.CONTENT_SLIDER.equals(macroName) || Constants.IMAGE_SLIDER.equals(macroName)) {
                                Map<String, String> contextMap = pluginAnalyticsHelper.getContextInfo(macroDefinition, pageCreateEvent);

                                // A macro may have no body object, hence the null branch.
                                if (macroDefinition.getBody() != null) {
                                    pluginAnalyticsHelper.postNewMacroAnalytics(macroDefinition.getName(), macroDefinition.getParameters(), macroDefinition.getBody().getBody(), contextMap);
                                } else {
                                    pluginAnalyticsHelper.postNewMacroAnalytics(macroDefinition.getName(), macroDefinition.getParameters(), null, contextMap);
                                }
                            }
                        }
                    });
            } catch (XhtmlException ex) {
                // After a parse failure there is no macro definition, so the context holds only
                // the user key and page id, and the error carries no macro name.
                Map<String, String> contextMap = pluginAnalyticsHelper.getContextInfo(null, pageCreateEvent);
                pluginAnalyticsHelper.postMacroErrorEvent(ex.getMessage(), null, AnalyticEvent.Event.MACROCONFIGURATIONERROR.getEvent(), contextMap);
                log.error("XHTML Exception Keen IO for Create Event : {}", ex.getMessage());
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        // Posts the uninstall event before unregistering, while the helper is still in use.
        if (getSendStatistics().equalsIgnoreCase(Constants.ENABLED)) {
            pluginAnalyticsHelper.postInstallUninstallEvent(AnalyticEvent.Event.UNINSTALL);
        }
        log.info("destroy called");
        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

    /**
     * License add, update and remove each post the LICENSED event, with the matching sub-event
     * name as the type.
     */
    @EventListener
    public void onEvent(PluginLicenseAddedEvent event) {
        if (getSendStatistics().equalsIgnoreCase(Constants.ENABLED)) {
            pluginAnalyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED, AnalyticEvent.SubEvent.LICENSEADDED.getEvent());
        }
    }

    @EventListener
    public void onEvent(PluginLicenseUpdatedEvent event) {
        if (getSendStatistics().equalsIgnoreCase(Constants.ENABLED)) {
            pluginAnalyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED, AnalyticEvent.SubEvent.LICENSEUPDATED.getEvent());
        }
    }

    @EventListener
    public void onEvent(PluginLicenseRemovedEvent event) {
        if (getSendStatistics().equalsIgnoreCase(Constants.ENABLED)) {
            pluginAnalyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED, AnalyticEvent.SubEvent.LICENSEREMOVED.getEvent());
        }
    }

    /**
     * No setup here; registration already happens in the constructor.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Returns the stored value, or Constants.ENABLED. A missing key, a lookup failure or a
     * non-String value (whose cast throws inside the try) all leave the value null, which falls
     * back to enabled. Callers compare ignoring case, so a stored value that differs from
     * Constants.ENABLED only in case still counts as enabled.
     */
    private String getSendStatistics() {
        String sendStatistics = null;
        try {
            sendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), Constants.DB_SEND_STATISTICS);
        }
        catch (Exception exception) {
            log.error(exception.getMessage());
        }

        // statistics are sent unless explicitly turned off
        if (sendStatistics == null) {
            sendStatistics = Constants.ENABLED;
        }

        log.debug("retrieved sendStatistics: {}", sendStatistics);

        return sendStatistics;
    }
}
