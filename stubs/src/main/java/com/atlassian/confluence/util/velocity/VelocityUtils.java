package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Stand-in for Confluence's VelocityUtils: renders a template from the classpath with Apache Velocity. */
public class VelocityUtils {
    private static final VelocityEngine ENGINE;

    static {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        ENGINE = new VelocityEngine(properties);
    }

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        ENGINE.mergeTemplate(templateName.replaceFirst("^/", ""), "UTF-8", new VelocityContext(new HashMap<>(context)), writer);
        return writer.toString();
    }
}
