package com.appfire.common.analytics.util;

import java.util.Locale;

/** Stand-in for Appfire's AnalyticEvent: the names of the analytics collections and of their fields. */
public class AnalyticEvent {
    public enum Event {
        INSTALL, UNINSTALL, LICENSED, MACROCONFIGURATION, MACROCONFIGURATIONERROR, RENDERERROR,
        GLOBALCONFIGURATION, GLOBALCONFIGERROR, ADMINISTRATIONERROR;

        public String getEvent() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum SubEvent {
        NEWMACRO, ACTION, SAVE, PARAMETERS, CONTEXT, ERRORCATEGORY, ERRORMESSAGE, USERKEY, MACROID, PAGEID,
        LICENSEADDED, LICENSEUPDATED, LICENSEREMOVED;

        public String getEvent() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
