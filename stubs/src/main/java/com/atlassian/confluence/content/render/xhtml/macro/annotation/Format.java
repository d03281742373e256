package com.atlassian.confluence.content.render.xhtml.macro.annotation;

/** Stand-in for Confluence's Format: the form a macro body is handed in. */
public enum Format {
    /**
     * Only Storage here; Confluence's Format also has View.
     */
    Storage
}
