package com.atlassian.confluence.renderer;

import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;

/** Stand-in for Confluence's PageContext: the render context of a page. */
public class PageContext extends RenderContext {
    private final Page page;

    public PageContext(Page page) {
        this.page = page;
    }

    public Page getEntity() {
        return page;
    }
}
