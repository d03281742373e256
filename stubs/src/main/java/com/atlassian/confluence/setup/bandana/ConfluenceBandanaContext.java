package com.atlassian.confluence.setup.bandana;

/** Stand-in for Confluence's ConfluenceBandanaContext: the global settings context. */
public class ConfluenceBandanaContext {
}
