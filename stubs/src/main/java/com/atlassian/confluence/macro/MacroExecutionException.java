package com.atlassian.confluence.macro;

/** Stand-in for Confluence's MacroExecutionException: a macro failed to render. */
public class MacroExecutionException extends Exception {
    public MacroExecutionException(Throwable cause) {
        super(cause);
    }
}
