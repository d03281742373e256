package com.atlassian.plugins.rest.common.security;

/** Stand-in for Atlassian REST's AnonymousAllowed: the resource needs no signed-in user (the stand-in checks none). */
public @interface AnonymousAllowed {
}
