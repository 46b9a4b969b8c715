package com.selvavel.common.spring.scope.thread;

import com.selvavel.common.spring.scope.ScopeHandler;

/**
 * Marker interface which typecasts ScopeHandler for Thread scope.
 */
public interface ThreadScopeHandler extends ScopeHandler<Object> {

}
