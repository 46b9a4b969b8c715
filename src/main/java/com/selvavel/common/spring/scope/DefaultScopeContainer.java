/*
 * Container backed by two concurrent maps, one for objects and one for destruction callbacks, both
 * keyed by name.
 */
package com.selvavel.common.spring.scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultScopeContainer implements ScopeContainer {

    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    private final Map<String, Runnable> destructionCallbacks = new ConcurrentHashMap<>();

    @Override
    public Object getObject(String name) {
        return objects.get(name);
    }

    @Override
    public void putObject(String name, Object object) {
        objects.put(name, object);
    }

    @Override
    public Object removeObject(String name) {
        destructionCallbacks.remove(name);
        return objects.remove(name);
    }

    @Override
    public void addDestructionCallback(String name, Runnable callback) {
        // A later callback for the same name replaces the earlier one.
        destructionCallbacks.put(name, callback);
    }

    @Override
    public void clear() {
        // The callbacks are copied and both maps emptied before any callback runs, so a callback
        // that reads or adds to this container finds it already cleared.
        List<Runnable> callbacks = new ArrayList<>(destructionCallbacks.values());
        destructionCallbacks.clear();
        objects.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
