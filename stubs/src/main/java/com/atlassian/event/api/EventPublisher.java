/*
 * Listeners run on the publishing thread, and a listener's exception stops publish and reaches the
 * caller. Atlassian Events logs such an exception instead.
 */
package com.atlassian.event.api;

import com.atlassian.plugin.event.PluginEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Atlassian Events' EventPublisher: calls each registered listener method whose parameter type fits the event. */
public class EventPublisher {
    private final List<Object> listeners = new ArrayList<>();

    public synchronized void register(Object listener) {
        listeners.add(listener);
    }

    public synchronized void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        List<Object> registered;
        synchronized (this) {
            registered = new ArrayList<>(listeners);
        }
        for (Object listener : registered) {
            for (Method method : listener.getClass().getMethods()) {
                if ((method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class))
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                    }
                }
            }
        }
    }
}
