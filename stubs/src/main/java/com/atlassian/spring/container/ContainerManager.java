package com.atlassian.spring.container;

import org.springframework.context.ApplicationContext;

/** Stand-in for Atlassian's ContainerManager: looks components up by name in the host's Spring context. */
public class ContainerManager {
    private static ApplicationContext context;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static Object getComponent(String name) {
        return context.getBean(name);
    }
}
