package com.atlassian.renderer.v2.macro;

/** Stand-in for the Atlassian renderer's MacroException: a wiki-markup macro failed to render. */
public class MacroException extends Exception {
    public MacroException() {
    }

    public MacroException(Throwable cause) {
        super(cause);
    }
}
