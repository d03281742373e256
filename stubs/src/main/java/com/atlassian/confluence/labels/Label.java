package com.atlassian.confluence.labels;

/** Stand-in for Confluence's Label: a label in the global namespace. */
public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Namespace getNamespace() {
        return Namespace.GLOBAL;
    }

    public enum Namespace {
        GLOBAL;

        public String getPrefix() {
            return "global";
        }
    }
}
