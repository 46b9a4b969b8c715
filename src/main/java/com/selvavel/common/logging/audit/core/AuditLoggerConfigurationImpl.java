/*
 * Reads audit settings from the Spring Environment on every call, with no caching. Each getter
 * falls back to a default when its property is unset.
 */
package com.selvavel.common.logging.audit.core;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AuditLoggerConfigurationImpl implements AuditLoggerConfiguration {

  private static final String STORAGE_PROPERTY = "audit.logging.storage";
  private static final String PRIORITY_PROPERTY = "audit.logging.priority";

  private Environment environment;

  @Override
  public String getStorageName() {
    // An unset storage property yields "none", which isStorageEnabled treats as disabled.
    return environment.getProperty(STORAGE_PROPERTY, "none");
  }

  @Override
  public boolean isStorageEnabled() {
    return !getStorageName().equals("none");
  }

  @Override
  public AuditLoggerPriority getActivePriority() {
    // Defaults to P1. Enum.valueOf is case-sensitive and throws IllegalArgumentException for any
    // name other than OFF, P1 or P2.
    return AuditLoggerPriority.valueOf(environment.getProperty(PRIORITY_PROPERTY, AuditLoggerPriority.P1.name()));
  }

}
