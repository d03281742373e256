package com.atlassian.confluence.user;

/** Stand-in for Confluence's AuthenticatedUserThreadLocal: the user of the request being served. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
