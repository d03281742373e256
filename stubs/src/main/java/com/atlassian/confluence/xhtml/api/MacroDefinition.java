package com.atlassian.confluence.xhtml.api;

import java.util.Map;
import java.util.Optional;

/** Stand-in for Confluence's MacroDefinition: one ac:structured-macro of a storage-format body. */
public class MacroDefinition {
    private final String name;
    private final Map<String, String> parameters;
    private final String body;
    private final String macroId;

    public MacroDefinition(String name, Map<String, String> parameters, String body, String macroId) {
        this.name = name;
        this.parameters = parameters;
        this.body = body;
        this.macroId = macroId;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /** The rich-text body in storage format, null for a macro without one. */
    public Body getBody() {
        return body == null ? null : new Body();
    }

    public boolean isValid() {
        return name != null && !name.isEmpty();
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId).map(MacroId::new);
    }

    public class Body {
        public String getBody() {
            return body;
        }
    }

    public static class MacroId {
        private final String id;

        MacroId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
