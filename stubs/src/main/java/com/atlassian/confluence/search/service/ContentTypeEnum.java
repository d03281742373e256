package com.atlassian.confluence.search.service;

/** Stand-in for Confluence's ContentTypeEnum: the kinds of content a search can ask for. */
public enum ContentTypeEnum {
    ATTACHMENT
}
