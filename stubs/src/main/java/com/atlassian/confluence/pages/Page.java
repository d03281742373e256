package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** Stand-in for Confluence's Page: a titled page of a space with a storage-format body; its status may be "draft". */
public class Page extends ContentEntityObject {
    private final String spaceKey;
    private final String bodyAsString;
    private final ConfluenceUser creator;
    private final String contentStatus;

    public Page(String spaceKey, String title, String bodyAsString, ConfluenceUser creator, Date created, Date modified, String contentStatus) {
        super(title, created, modified);
        this.spaceKey = spaceKey;
        this.bodyAsString = bodyAsString;
        this.creator = creator;
        this.contentStatus = contentStatus;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    @Override
    public String getContentStatus() {
        return contentStatus;
    }

    public String getUrlPath() {
        // Spaces become %20 here, while Confluence's own /display/ links write them as +.
        return "/display/" + spaceKey + "/" + URLEncoder.encode(getTitle(), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
