/*
 * Contract for recording one audit entry at a given priority.
 */
package com.selvavel.common.logging.audit.core;

public interface AuditLogger {

  void write(AuditLoggerPriority priority, AuditLoggerMetadata metadata);

}
