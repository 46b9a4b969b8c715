/*
 * Writes an audit record as one SLF4J line on the "AuditLogger" logger and carries its fields as
 * MDC entries whose keys start with "audit". The caller's MDC is copied first and restored at the
 * end, so audit keys do not linger for later log calls on the same thread. P1 records log at info
 * and P2 at debug. The message is the response code description and the auth exception, separated
 * by a space.
 */
package com.selvavel.common.logging.audit.repository;

import static com.google.common.base.MoreObjects.firstNonNull;

import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;
import com.selvavel.common.logging.audit.core.AuditLoggerPriority;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class AuditLoggerRepositoryLog implements AuditLoggerRepository {

    /**
     * Prints only the time of day with a fraction, such as 14:05:09.123, so the date of start and
     * end does not appear.
     */
    private static final DateTimeFormatter formatter = ISODateTimeFormat.hourMinuteSecondFraction();
    private static final Logger log = LoggerFactory.getLogger("AuditLogger");

    @Override
    public void write(AuditLoggerPriority priority, AuditLoggerMetadata metadata) {
        Map<String, String> callerContext = MDC.getCopyOfContextMap();
        // Null fields become empty strings, so each of these fixed keys is set on every write.
        MDC.put("auditComponent", firstNonNull(metadata.getComponent(), ""));
        MDC.put("auditId", firstNonNull(metadata.getId(), ""));
        MDC.put("auditRemote", firstNonNull(metadata.getRemote(), ""));
        MDC.put("auditStart", formatter.print(metadata.getStart()));
        MDC.put("auditEnd", formatter.print(metadata.getEnd()));
        MDC.put("auditTenant", firstNonNull(metadata.getTenantId(), ""));
        MDC.put("auditUser", firstNonNull(metadata.getUsername(), ""));
        MDC.put("auditMethod", firstNonNull(metadata.getMethod(), ""));
        MDC.put("auditUri", firstNonNull(metadata.getUri(), ""));
        MDC.put("auditResponseCode", firstNonNull(metadata.getResponseCode(), ""));
        // Each extra attribute key is capitalized and prefixed, so "region" becomes "auditRegion".
        // Null values are skipped, and other values are turned into strings with String.valueOf. A
        // key such as "id" would overwrite auditId set above.
        metadata.getAttrs().forEach((key, value) -> {
            if (!Objects.isNull(value)) {
                MDC.put("audit" + StringUtils.capitalize(key), String.valueOf(value));
            }
        });
        switch (priority) {
            case P1:
                log.info("{} {}", firstNonNull(metadata.getResponseCodeDescription(), ""), firstNonNull(metadata.getAuthException(), ""));
                break;
            case P2:
                log.debug("{} {}", firstNonNull(metadata.getResponseCodeDescription(), ""), firstNonNull(metadata.getAuthException(), ""));
                break;
        }
        // The caller's own MDC entries are put back once the audit entries are cleared.
        MDC.clear();
        // getCopyOfContextMap can return null when the caller had no MDC entries, and in that case
        // the MDC is left empty after the clear.
        if (callerContext != null) {
            MDC.setContextMap(callerContext);
        }
    }

}
