package com.atlassian.bonnie;

/** Stand-in for Atlassian's Searchable: what a search finds. */
public interface Searchable {
    long getId();
}
