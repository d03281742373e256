package com.atlassian.renderer;

/** Stand-in for the Atlassian renderer's RenderContext: the context of one rendering. */
public class RenderContext {
}
