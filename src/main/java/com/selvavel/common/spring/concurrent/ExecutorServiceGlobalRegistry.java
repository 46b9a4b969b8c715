/*
 * Process-wide map from name to executor service, which any thread reaches through static methods.
 */
package com.selvavel.common.spring.concurrent;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * The live named executors, registered by their factories while they are alive.
 */
public final class ExecutorServiceGlobalRegistry {

    private static final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

    public static void register(String name, ExecutorService executor) {
        // Registering again under the same name replaces the earlier executor without any warning.
        executors.put(name, executor);
    }

    public static void unregister(String name) {
        executors.remove(name);
    }

    public static Optional<ExecutorService> get(String name) {
        // Empty when nothing is registered under the name, which includes any name already
        // unregistered.
        return Optional.ofNullable(executors.get(name));
    }

    private ExecutorServiceGlobalRegistry() {
    }
}
