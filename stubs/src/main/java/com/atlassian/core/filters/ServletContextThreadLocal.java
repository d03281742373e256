package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for Atlassian's ServletContextThreadLocal: the request being served. */
public class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    /**
     * Only callers set it here, whereas a Confluence filter sets it for each request.
     */
    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
