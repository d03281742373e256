package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Atlassian Events' EventListener: marks a method that receives the events of its parameter's type. */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {
}
