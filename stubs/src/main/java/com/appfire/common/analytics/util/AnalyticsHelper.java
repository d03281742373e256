package com.appfire.common.analytics.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Appfire's AnalyticsHelper: the analytics service can't be had, so each posted event is logged and nothing else. */
public class AnalyticsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsHelper.class);

    public AnalyticsHelper(Map<String, String> hostInfo, Map<String, String> pluginInfo, Map<String, String> clientInfo, ClassLoader classLoader) {
    }

    public void postAnalyticsEvent(String collectionName, Map<String, Object> data) {
        LOG.info("analytics event {}: {}", collectionName, data);
    }
}
