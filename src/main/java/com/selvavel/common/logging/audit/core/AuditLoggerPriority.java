/*
 * Priority levels ordered OFF < P1 < P2 by ordinal for filtering.
 */
package com.selvavel.common.logging.audit.core;

public enum AuditLoggerPriority {

  OFF,P1,P2;

  public boolean isEqualOrHigherThen(AuditLoggerPriority priority) {
    return this.ordinal() >= priority.ordinal();
  }
}
