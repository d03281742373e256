/*
 * Holds one image attachment's values, set once by the constructor and read back through the
 * getters. The getters return the stored references themselves, so a caller that changes a
 * returned Date also changes the one held here.
 */
package com.galveza.confluence.plugins.imageslider.rest.model;

import java.util.Date;

/**
 * An image attachment as the REST resource returns it.
 */
public class Image {
    private final Long id;
    private final String downloadPath;
    private final String urlPath;
    private final String comment;
    private final Date created;
    private final Date modified;
    private final String title;

    /**
     * Nothing is checked here: any argument, the boxed id included, may be null and is kept as
     * given.
     */
    public Image(Long id, String downloadPath, String urlPath, String comment, Date created, Date modified, String title) {
        this.id = id;
        this.downloadPath = downloadPath;
        this.urlPath = urlPath;
        this.comment = comment;
        this.created = created;
        this.modified = modified;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getComment() {
        return comment;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    public String getTitle() {
        return title;
    }
}
