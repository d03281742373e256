/*
 * Builds analytics payloads for the slider macros and posts them through one shared
 * AnalyticsHelper. Each post method fills a HashMap whose keys are mostly AnalyticEvent sub-event
 * names, then hands it to AnalyticsHelper.postAnalyticsEvent under an event name. Most methods
 * catch every Throwable and only log at debug level, so a failed post does not reach the caller;
 * postNewMacroAnalytics has no such guard. getContextInfo builds the context map that the listener
 * passes into the macro methods.
 */
package com.galveza.confluence.plugins.imageslider.analytics;

import com.appfire.common.analytics.util.AnalyticEvent;
import com.appfire.common.analytics.util.AnalyticsHelper;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.galveza.confluence.plugins.imageslider.bean.GlobalConfigBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.swift.confluence.scriptutil.ScriptUtils;

public class PluginAnalyticsHelper {
	private static final Logger log = LoggerFactory.getLogger(PluginAnalyticsHelper.class);

	/**
	 * Sends each event for every post method below; set once by a constructor.
	 */
	private AnalyticsHelper analyticsHelper = null;

	/**
	 * Takes a ready-made delegate, so a caller can supply its own AnalyticsHelper.
	 */
	public PluginAnalyticsHelper(AnalyticsHelper analyticsHelper) {
        this.analyticsHelper = analyticsHelper;
    }

	/**
	 * Builds the delegate from host details, plugin details and client details gathered by
	 * ScriptUtils, plus this class's class loader.
	 */
	public PluginAnalyticsHelper(@ComponentImport PluginLicenseManager licenseManager, HostLicenseInformation hostLicenseInformation) {
		this(new AnalyticsHelper(ScriptUtils.getHostInfo(hostLicenseInformation), ScriptUtils.getPluginInfo(licenseManager), ScriptUtils.getClientInfo(), PluginAnalyticsHelper.class.getClassLoader()));
	}

	/**
	 * Posts a payload with a single "type" field. The field holds the given type, or the event's
	 * own name when type is null, empty or whitespace; for example, LICENSED with a blank type
	 * sends LICENSED's name as the type. A null event posts nothing.
	 */
	public void postAnalyticsEvent(AnalyticEvent.Event collectionName, String type) {
        try {
            if (collectionName != null){
                Map<String,Object> analyticsEventDataMap = new HashMap<String, Object>();
                analyticsEventDataMap.put("type",StringUtils.isBlank(type)? collectionName.getEvent(): type);
                analyticsHelper.postAnalyticsEvent(collectionName.getEvent(), analyticsEventDataMap);
            }
        }
        catch (Throwable e) {
            log.debug("Error while posting " + collectionName.getEvent() + " event analytics " , e.getMessage());
        }
    }

	/**
	 * Reports a saved slider macro under the macro configuration event, with its name, its
	 * parameters and the caller's context map. Macros with null or empty parameters are skipped.
	 */
	public void postNewMacroAnalytics(String macroName, Map<String, String> parameters,
					String body, Map<String, String> contextMap) {
        if(parameters!= null && !parameters.isEmpty()){
            Map<String,Object> analyticsEventDataMap = new HashMap<String, Object>();
            analyticsEventDataMap.put("type", AnalyticEvent.SubEvent.NEWMACRO.getEvent());
            analyticsEventDataMap.put("macroName", macroName);
            analyticsEventDataMap.put(AnalyticEvent.SubEvent.ACTION.getEvent(), AnalyticEvent.SubEvent.SAVE.getEvent());
            // Copies the parameters, so later changes to the caller's map do not alter the
            // payload.
            Map<String, String> paramMap = new HashMap<>(parameters);
            analyticsEventDataMap.put(AnalyticEvent.SubEvent.PARAMETERS.getEvent(), paramMap);
            analyticsEventDataMap.put(AnalyticEvent.SubEvent.CONTEXT.getEvent(), contextMap);
            analyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.MACROCONFIGURATION.getEvent(), analyticsEventDataMap);
        }
    }

	/**
	 * Posts under the literal event name "error". The context map is attached only when it has
	 * entries. A null context map makes isEmpty throw, and the catch block then logs instead of
	 * posting.
	 */
	public void postMacroErrorEvent(String errorMessage, String macroName, String errorCategory, Map<String, String> contextMap) {
        try {
            Map<String,Object> analyticsEventDataMap = new HashMap<String, Object>();
            analyticsEventDataMap.put("macroName", macroName);
            analyticsEventDataMap.put(AnalyticEvent.SubEvent.ERRORCATEGORY.getEvent(),errorCategory);
            analyticsEventDataMap.put(AnalyticEvent.SubEvent.ERRORMESSAGE.getEvent(),errorMessage);
            if(!contextMap.isEmpty()){
                analyticsEventDataMap.put(AnalyticEvent.SubEvent.CONTEXT.getEvent(), contextMap);
            }
            analyticsHelper.postAnalyticsEvent("error", analyticsEventDataMap);
        }
        catch (Throwable e) {
            log.debug("Error while posting " + AnalyticEvent.Event.RENDERERROR.getEvent() + " event analytics " , e.getMessage());
        }
    }

	/**
	 * Passes no type, so the payload's type falls back to the event name.
	 */
	public void postInstallUninstallEvent(AnalyticEvent.Event eventType) {
		postAnalyticsEvent(eventType, null);
	}

	/**
	 * Sends the config bean itself as the parameters value, together with the action and the
	 * current user's key. An authenticated user must be on the thread: with none, the key lookup
	 * throws and the catch block drops the event. A null bean posts nothing.
	 */
	public void postGlobalConfigAnalyticsEvent(GlobalConfigBean configBean, String action) {
        try {
            if (configBean != null) {
                Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
                analyticsEventDataMap.put(AnalyticEvent.SubEvent.ACTION.getEvent(),action);
                analyticsEventDataMap.put(AnalyticEvent.SubEvent.PARAMETERS.getEvent(), configBean);
                Map<String, String> contextMap = new HashMap<>();
                ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
                contextMap.put(AnalyticEvent.SubEvent.USERKEY.getEvent(), confluenceUser.getKey().getStringValue());
                analyticsEventDataMap.put(AnalyticEvent.SubEvent.CONTEXT.getEvent(),contextMap);
                analyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.GLOBALCONFIGURATION.getEvent(), analyticsEventDataMap);
            }
        }
        catch (Throwable e) {
            log.debug("Error while posting globalconfig event analytics", e.getMessage());
        }
    }

	/**
	 * Reports global config failures under the administration error event, with the global config
	 * error name as the type and the message under "error".
	 */
	public void postGlobalConfigErrorEvent(String errorMessage) {
        try {
            Map<String,Object> analyticsEventDataMap = new HashMap<>();
            analyticsEventDataMap.put("type", AnalyticEvent.Event.GLOBALCONFIGERROR.getEvent());
            analyticsEventDataMap.put("error",errorMessage);
            analyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.ADMINISTRATIONERROR.getEvent(), analyticsEventDataMap);
        }
        catch (Throwable e) {
            log.debug("Error while posting " + AnalyticEvent.Event.GLOBALCONFIGERROR.getEvent() + " event analytics " , e.getMessage());
        }
    }

	/**
	 * Builds the context for macro events. It holds the page creator's key (null when the page has
	 * no creator) and the page id as text. It adds the macro id only when the definition is
	 * non-null, valid and carries an identifier. The listener passes null for the definition on
	 * parse errors, which leaves just the user key and page id.
	 */
	public Map<String, String> getContextInfo(MacroDefinition macroDefinition, PageCreateEvent pageCreateEvent) {
        String userKey = pageCreateEvent.getPage().getCreator() == null ? null : pageCreateEvent.getPage().getCreator().getKey().getStringValue();
        String pageId = String.valueOf(pageCreateEvent.getPage().getId());
        Map<String,String> contextMap = new HashMap<>();
        if(macroDefinition != null && macroDefinition.isValid() && macroDefinition.getMacroIdentifier().isPresent()){
            contextMap.put(AnalyticEvent.SubEvent.MACROID.getEvent(),String.valueOf(macroDefinition.getMacroIdentifier().get().getId()));
        }
        contextMap.put(AnalyticEvent.SubEvent.USERKEY.getEvent(), userKey);
        contextMap.put(AnalyticEvent.SubEvent.PAGEID.getEvent(), pageId);
        return contextMap;
    }
}
