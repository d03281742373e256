/*
 * A mutable bean holding a space key, a page key and a label set, with no checks; each field stays
 * null until its setter is called.
 */
package com.galveza.confluence.plugins.imageslider.rest.model;

import java.util.Set;

public class Location {
    private String spaceKey;
    private String pageKey;
    private Set<String> labels;

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public Set<String> getLabels() {
        return labels;
    }

    /**
     * The caller's set reference is kept as is, so later changes to that set show through
     * getLabels.
     */
    public void setLabels(Set<String> labels) {
        this.labels = labels;
    }
}
