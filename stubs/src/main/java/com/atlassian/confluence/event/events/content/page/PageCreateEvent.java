package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

/** Stand-in for Confluence's PageCreateEvent: a page was created. */
public class PageCreateEvent {
    private final Page page;

    /**
     * The source is ignored in this stub, unlike Confluence's event, which keeps it.
     */
    public PageCreateEvent(Object source, Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
