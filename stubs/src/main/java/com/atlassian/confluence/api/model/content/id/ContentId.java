package com.atlassian.confluence.api.model.content.id;

/** Stand-in for Confluence's ContentId: the id of a piece of content. */
public final class ContentId {
    private final long id;

    public ContentId(long id) {
        this.id = id;
    }

    public long asLong() {
        return id;
    }
}
