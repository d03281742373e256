package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

/** Stand-in for Confluence's DefaultConversionContext: the page of a PageContext, none for a bare RenderContext. */
public class DefaultConversionContext implements ConversionContext {
    private final Page page;

    public DefaultConversionContext(RenderContext renderContext) {
        this.page = renderContext instanceof PageContext ? ((PageContext) renderContext).getEntity() : null;
    }

    @Override
    public ContentEntityObject getEntity() {
        return page;
    }

    @Override
    public String getSpaceKey() {
        return page == null ? null : page.getSpaceKey();
    }

    /** The stand-in sets no rendering properties (such as the output device type). */
    @Override
    public String getPropertyAsString(String name) {
        return null;
    }
}
