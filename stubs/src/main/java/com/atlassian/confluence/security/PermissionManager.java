package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

/** Stand-in for Confluence's PermissionManager: only the administrators it is given hold ADMINISTER on the application. */
public class PermissionManager {
    public static final Object TARGET_APPLICATION = "APPLICATION";

    private final Set<String> administrators;

    public PermissionManager(Set<String> administrators) {
        this.administrators = administrators;
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        return user != null && permission == Permission.ADMINISTER && target == TARGET_APPLICATION && administrators.contains(user.getName());
    }
}
