package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.service.SearchQueryParameters;

/** Stand-in for Confluence's ContentSearch: the parameters of a search and the page of results it wants. */
public class ContentSearch {
    private final SearchQueryParameters parameters;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQueryParameters parameters, int startOffset, int limit) {
        this.parameters = parameters;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQueryParameters getParameters() {
        return parameters;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLimit() {
        return limit;
    }
}
