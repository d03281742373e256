package com.atlassian.confluence.search.service;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Confluence's SearchQueryParameters: what a site search asks for. */
public class SearchQueryParameters {
    private Set<ContentTypeEnum> contentTypes = new HashSet<>();
    private Set<String> labels = new HashSet<>();
    private Set<String> spaceKeys = new HashSet<>();
    private Set<Long> containerIds = new HashSet<>();

    public Set<ContentTypeEnum> getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(Set<ContentTypeEnum> contentTypes) {
        this.contentTypes = contentTypes;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public void setLabels(Set<String> labels) {
        this.labels = labels;
    }

    public Set<String> getSpaceKeys() {
        return spaceKeys;
    }

    public void setSpaceKeys(Set<String> spaceKeys) {
        this.spaceKeys = spaceKeys;
    }

    public Set<Long> getContainerIds() {
        return containerIds;
    }

    public void setContainerIds(Set<Long> containerIds) {
        this.containerIds = containerIds;
    }
}
