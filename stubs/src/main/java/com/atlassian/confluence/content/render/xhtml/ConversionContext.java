package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

/** Stand-in for Confluence's ConversionContext: what a macro knows of the content it is rendered in. */
public interface ConversionContext {
    ContentEntityObject getEntity();

    String getSpaceKey();

    String getPropertyAsString(String name);
}
