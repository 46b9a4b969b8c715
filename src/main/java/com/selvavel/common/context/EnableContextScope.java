/*
 * Marker annotation that, when placed on a type, imports ContextScopeAutoConfiguration into the
 * Spring context; it is kept at runtime and inherited by subclasses.
 */
package com.selvavel.common.context;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(ContextScopeAutoConfiguration.class)
public @interface EnableContextScope {
}
