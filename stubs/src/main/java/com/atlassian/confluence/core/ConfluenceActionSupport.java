package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Confluence's ConfluenceActionSupport: the base of an admin action, keeping its errors and messages for the view. */
public class ConfluenceActionSupport {
    protected PermissionManager permissionManager;
    private I18nResolver i18nResolver;
    private final List<String> actionErrors = new ArrayList<>();
    private final List<String> actionMessages = new ArrayList<>();

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public String getText(String key) {
        return i18nResolver.getText(key);
    }

    public void addActionError(String error) {
        actionErrors.add(error);
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public List<String> getActionErrors() {
        return actionErrors;
    }

    public List<String> getActionMessages() {
        return actionMessages;
    }
}
