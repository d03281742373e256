package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/** Stand-in for Confluence's Macro: an XHTML macro that renders its parameters and body. */
public interface Macro {
    /**
     * This stub lacks Confluence's PLAIN_TEXT body type and INLINE output type.
     */
    enum BodyType { NONE, RICH_TEXT }

    enum OutputType { BLOCK }

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
