/*
 * Content is kept in memory, with ids counted up from 65537. getContentStatus always gives
 * "current", where Confluence returns each object's own status.
 */
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for Confluence's ContentEntityObject: a piece of content with an id, title and dates, kept in memory. */
public abstract class ContentEntityObject implements Searchable {
    private static final AtomicLong IDS = new AtomicLong(65536);

    private final long id = IDS.incrementAndGet();
    private final String title;
    private final Date creationDate;
    private final Date lastModificationDate;

    protected ContentEntityObject(String title, Date creationDate, Date lastModificationDate) {
        this.title = title;
        this.creationDate = creationDate;
        this.lastModificationDate = lastModificationDate;
    }

    @Override
    public long getId() {
        return id;
    }

    public ContentId getContentId() {
        return new ContentId(id);
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public String getContentStatus() {
        return "current";
    }
}
