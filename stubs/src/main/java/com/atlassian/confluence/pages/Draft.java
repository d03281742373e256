package com.atlassian.confluence.pages;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/** Stand-in for Confluence's Draft: a page in the making. */
public class Draft extends Page {
    public Draft(String spaceKey, String title, String bodyAsString, ConfluenceUser creator, Date created) {
        super(spaceKey, title, bodyAsString, creator, created, created, "draft");
    }
}
