package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.ContentSearch;

/** Stand-in for Confluence's PredefinedSearchBuilder: turns search parameters into a search. */
public class PredefinedSearchBuilder {
    public ContentSearch buildSiteSearch(SearchQueryParameters parameters, int startIndex, int limit) {
        return new ContentSearch(parameters, startIndex, limit);
    }
}
