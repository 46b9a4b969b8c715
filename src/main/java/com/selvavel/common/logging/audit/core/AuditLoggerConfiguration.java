/*
 * Supplies audit storage name, whether it is enabled, and active priority.
 */
package com.selvavel.common.logging.audit.core;

public interface AuditLoggerConfiguration {

  String getStorageName();

  boolean isStorageEnabled();

  AuditLoggerPriority getActivePriority();

}
