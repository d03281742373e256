package com.atlassian.confluence.content.render.xhtml.macro.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Confluence's RequiresFormat: the stand-in always hands bodies in storage format. */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresFormat {
    Format value();
}
