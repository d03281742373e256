package com.atlassian.confluence.xhtml.api;

/** Stand-in for Confluence's MacroDefinitionHandler: called once for each macro found in a body. */
public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}
