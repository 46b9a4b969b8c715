package com.selvavel.common.event;

import org.springframework.context.event.SimpleApplicationEventMulticaster;

/**
 * Application event multicaster of the context configuration; listeners are called on the
 * publishing thread.
 */
public class OsgiApplicationEventMulticaster extends SimpleApplicationEventMulticaster {
}
