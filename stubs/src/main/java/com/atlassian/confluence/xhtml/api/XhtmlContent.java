/*
 * Outside macro elements the storage body is copied to the view unchanged here. Confluence instead
 * turns the whole storage format, links and images included, into view HTML.
 */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for Confluence's XhtmlContent: finds the ac:structured-macro elements of a storage-format body,
 * and converts a body to view by putting the output of the macro of that name in place of each.
 */
public class XhtmlContent {
    private static final Pattern MACRO_TAG = Pattern.compile("<(/?)ac:structured-macro\\b[^>]*?(/?)>");
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]*)\"\\s*>(.*?)</ac:parameter>", Pattern.DOTALL);
    private static final String BODY_START = "<ac:rich-text-body>", BODY_END = "</ac:rich-text-body>";

    private final Map<String, Macro> macros = new HashMap<>();

    public void registerMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    /** Hands each macro of the body to the handler, those nested in a macro's body after it. */
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException {
        for (Found macro : findMacros(storage)) {
            handler.handle(macro.definition());
            if (macro.definition().getBody() != null) {
                handleMacroDefinitions(macro.definition().getBody().getBody(), context, handler);
            }
        }
    }

    public String convertStorageToView(String storage, ConversionContext context) throws XhtmlException {
        StringBuilder view = new StringBuilder();
        int copied = 0;
        for (Found macro : findMacros(storage)) {
            view.append(storage, copied, macro.start()).append(execute(macro.definition(), context));
            copied = macro.end();
        }
        return view.append(storage.substring(copied)).toString();
    }

    private String execute(MacroDefinition definition, ConversionContext context) {
        Macro macro = macros.get(definition.getName());
        try {
            if (macro == null) {
                throw new IllegalArgumentException("Unknown macro: " + definition.getName());
            }
            return macro.execute(definition.getParameters(), definition.getBody() == null ? null : definition.getBody().getBody(), context);
        } catch (Exception e) {
            return "<div class=\"error\">" + StringEscapeUtils.escapeHtml(String.valueOf(e.getMessage())) + "</div>";
        }
    }

    /** A macro of a body, where it starts and ends. */
    private record Found(int start, int end, MacroDefinition definition) {
    }

    /** The outermost macros of a body. */
    private List<Found> findMacros(String storage) throws XhtmlException {
        List<Found> found = new ArrayList<>();
        Matcher tag = MACRO_TAG.matcher(storage == null ? "" : storage);
        int depth = 0, start = 0;
        while (tag.find()) {
            boolean closing = !tag.group(1).isEmpty(), opening = !closing && tag.group(2).isEmpty();
            if (!closing && depth == 0) {
                start = tag.start();
            }
            depth += opening ? 1 : closing ? -1 : 0;
            if (depth < 0) {
                throw new XhtmlException("ac:structured-macro closed but not opened at " + tag.start());
            }
            if (depth == 0) {
                found.add(new Found(start, tag.end(), define(storage.substring(start, tag.end()))));
            }
        }
        if (depth != 0) {
            throw new XhtmlException("ac:structured-macro not closed");
        }
        return found;
    }

    private MacroDefinition define(String element) {
        String openingTag = element.substring(0, element.indexOf('>') + 1);
        int bodyStart = element.indexOf(BODY_START), bodyEnd = element.lastIndexOf(BODY_END);
        // Only ac:rich-text-body counts as a body, so a macro with an ac:plain-text-body gets null
        // here. Confluence hands that plain text to the macro as its body.
        String body = bodyStart < 0 || bodyEnd < bodyStart ? null : element.substring(bodyStart + BODY_START.length(), bodyEnd);
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher parameter = PARAMETER.matcher(bodyStart < 0 ? element : element.substring(0, bodyStart));
        while (parameter.find()) {
            parameters.put(parameter.group(1), StringEscapeUtils.unescapeXml(parameter.group(2)));
        }
        return new MacroDefinition(attribute(openingTag, "name"), parameters, body, attribute(openingTag, "macro-id"));
    }

    private static String attribute(String tag, String name) {
        Matcher value = Pattern.compile("\\bac:" + name + "=\"([^\"]*)\"").matcher(tag);
        return value.find() ? value.group(1) : null;
    }
}
