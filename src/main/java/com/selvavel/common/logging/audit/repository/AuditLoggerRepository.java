/*
 * Receives one audit record, made of its metadata and a priority, for whatever storage an
 * implementation provides.
 */
package com.selvavel.common.logging.audit.repository;

import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;
import com.selvavel.common.logging.audit.core.AuditLoggerPriority;

public interface AuditLoggerRepository {
    void write(AuditLoggerPriority priority, AuditLoggerMetadata metadata);
}
