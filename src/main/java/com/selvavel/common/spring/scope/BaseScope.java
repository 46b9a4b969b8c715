/*
 * Spring scope whose subclasses supply the current container and id. Lookups create a missing
 * object through the factory and cache it in that container, optionally while holding the
 * container's monitor.
 */
package com.selvavel.common.spring.scope;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * Spring scope over the {@link ScopeContainer} of the current scope instance.
 */
public abstract class BaseScope implements Scope {

    /**
     * Whether creating an object locks the container, for containers shared by several threads.
     */
    private final boolean synchronizedCreation;

    protected BaseScope(boolean synchronizedCreation) {
        this.synchronizedCreation = synchronizedCreation;
    }

    protected abstract String getContextId();

    protected abstract ScopeContainer getScopeContainer();

    @Override
    public Object get(String name, ObjectFactory<?> objectFactory) {
        ScopeContainer container = getScopeContainer();
        // Without this lock, two threads can both miss and each create an object, and the later
        // put replaces the earlier one.
        if (synchronizedCreation) {
            synchronized (container) {
                return getOrCreate(container, name, objectFactory);
            }
        }
        return getOrCreate(container, name, objectFactory);
    }

    private Object getOrCreate(ScopeContainer container, String name, ObjectFactory<?> objectFactory) {
        Object object = container.getObject(name);
        // A null result counts as absent, so the factory runs only on the first get of a name in
        // each container.
        if (object == null) {
            object = objectFactory.getObject();
            container.putObject(name, object);
        }
        return object;
    }

    @Override
    public Object remove(String name) {
        // The container is looked up again here, so removal reaches only the container that is
        // current at the time of the call.
        return getScopeContainer().removeObject(name);
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback) {
        getScopeContainer().addDestructionCallback(name, callback);
    }

    @Override
    public Object resolveContextualObject(String key) {
        // This scope exposes no contextual objects, so Spring resolves none through it.
        return null;
    }

    @Override
    public String getConversationId() {
        return getContextId();
    }
}
