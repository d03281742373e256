package com.atlassian.renderer.v2;

/** Stand-in for the Atlassian renderer's RenderMode: how a macro body is rendered before the macro sees it. */
public enum RenderMode {
    NO_RENDER
}
