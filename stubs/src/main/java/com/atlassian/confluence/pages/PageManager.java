package com.atlassian.confluence.pages;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Confluence's PageManager: the pages, kept in memory. */
public class PageManager {
    private final Map<Long, Page> pages = new LinkedHashMap<>();

    public void saveContentEntity(Page page) {
        pages.put(page.getId(), page);
    }

    public Page getPage(long id) {
        return pages.get(id);
    }

    public Page getPage(String spaceKey, String title) {
        for (Page page : pages.values()) {
            if (page.getSpaceKey().equals(spaceKey) && page.getTitle().equals(title)) {
                return page;
            }
        }
        return null;
    }

    public Collection<Page> getPages() {
        return pages.values();
    }
}
