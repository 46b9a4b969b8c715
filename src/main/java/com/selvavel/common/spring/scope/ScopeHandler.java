package com.selvavel.common.spring.scope;

import java.util.concurrent.Callable;

/**
 * Runs tasks inside a scope identified by a context of type T.
 */
public interface ScopeHandler<T> {

    <V> V doWithinScope(T context, Callable<V> task) throws Exception;

    /**
     * Asks for the current scope to be destroyed when it is left.
     */
    void markScopeForDestruction();
}
