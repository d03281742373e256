package com.atlassian.confluence.search.v2;

/** Stand-in for Confluence's InvalidSearchException: a search that can't be run. */
public class InvalidSearchException extends Exception {
}
