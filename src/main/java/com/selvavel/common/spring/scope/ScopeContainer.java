package com.selvavel.common.spring.scope;

/**
 * Objects of one scope instance by name, with the callbacks that destroy them.
 */
public interface ScopeContainer {

    Object getObject(String name);

    void putObject(String name, Object object);

    /**
     * Removes the object together with its destruction callback, which is not run.
     */
    Object removeObject(String name);

    void addDestructionCallback(String name, Runnable callback);

    /**
     * Runs every destruction callback and forgets all objects.
     */
    void clear();
}
