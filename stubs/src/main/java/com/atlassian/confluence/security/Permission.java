package com.atlassian.confluence.security;

/** Stand-in for Confluence's Permission: what a user may do. */
public enum Permission {
    ADMINISTER
}
