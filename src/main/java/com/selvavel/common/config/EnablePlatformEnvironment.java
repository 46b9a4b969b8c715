package com.selvavel.common.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Annotation to be placed on a spring Configuration to enable Selvavel Platform Environment using its properties files.
 * 
 * Properties loaded from the Selvavel property files are refreshed in-place, without the need of restarting the application.
 * 
 * To refresh the properties just edit the property files involved in the process. After the refresh interval has passed,
 * the next read of a property returns the updated value.
 * 
 */
@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(PlatformEnvironmentAutoConfiguration.class)
public @interface EnablePlatformEnvironment {

}
