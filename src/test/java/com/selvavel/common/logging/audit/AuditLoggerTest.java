/*
 * Tests AuditLogger through the beans that AuditBeans wires. For each storage and priority setting
 * it writes one fixed entry at chosen priorities and checks what reaches the captured log: the
 * level, which depends on priority, and the entry's fields, which travel in the MDC. The storage
 * "none" drops entries, and an unknown storage makes context startup fail.
 */
package com.selvavel.common.logging.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.logging.audit.core.AuditLogger;
import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;
import com.selvavel.common.logging.audit.core.AuditLoggerPriority;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

class AuditLoggerTest {

    /**
     * The same entry is written in every case. Its start of 10:00:01.250 shows up in the MDC as
     * "10:00:01.250", with milliseconds.
     */
    private static final AuditLoggerMetadata ENTRY = AuditLoggerMetadata.builder()
            .component("REST").tenantId("t1").username("bob").method("GET").uri("/inventory?pageSize=5")
            .start(new DateTime(2024, 1, 1, 10, 0, 1, 250)).end(new DateTime(2024, 1, 1, 10, 0, 2, 0))
            .responseCode("200").responseCodeDescription("OK").attrs(Map.of("userAgent", "curl")).build();

    /**
     * The log is captured before the context starts. Closing the context after the writes ends the
     * audit beans before the list is returned.
     */
    private static List<ILoggingEvent> write(String storage, String priority, AuditLoggerPriority... entries) {
        List<ILoggingEvent> log = AuditBeans.captureAuditLog();
        try (AnnotationConfigApplicationContext spring = AuditBeans.start(Map.of("audit.logging.storage", storage, "audit.logging.priority", priority))) {
            AuditLogger auditLogger = spring.getBean(AuditLogger.class);
            for (AuditLoggerPriority entry : entries) {
                auditLogger.write(entry, ENTRY);
            }
        }
        return log;
    }

    @Test
    void loggerStorageWritesEntriesUpToTheActivePriority() {
        List<ILoggingEvent> log = write("logger", "P1", AuditLoggerPriority.P1, AuditLoggerPriority.P2);
        assertEquals(1, log.size());
        ILoggingEvent event = log.get(0);
        assertEquals(Level.INFO, event.getLevel());
        // The formatted message is only the response code description followed by a space. The
        // other fields are checked through the MDC.
        assertEquals("OK ", event.getFormattedMessage());
        Map<String, String> mdc = event.getMDCPropertyMap();
        assertEquals("t1", mdc.get("auditTenant"));
        assertEquals("bob", mdc.get("auditUser"));
        assertEquals("/inventory?pageSize=5", mdc.get("auditUri"));
        assertEquals("10:00:01.250", mdc.get("auditStart"));
        assertEquals("curl", mdc.get("auditUserAgent"));
        // The entry sets no id, so auditId is expected to be an empty string.
        assertEquals("", mdc.get("auditId"));

        // With priority P2 both entries are written, P1 at INFO and P2 at DEBUG. With OFF nothing
        // is written.
        List<ILoggingEvent> both = write("logger", "P2", AuditLoggerPriority.P1, AuditLoggerPriority.P2);
        assertEquals(List.of(Level.INFO, Level.DEBUG), List.of(both.get(0).getLevel(), both.get(1).getLevel()));
        assertTrue(write("logger", "OFF", AuditLoggerPriority.P1).isEmpty());
    }

    @Test
    void noneDropsEntriesAndUnknownStorageFails() {
        assertTrue(write("none", "P2", AuditLoggerPriority.P1).isEmpty());
        // No entries are written here. Refreshing the context fails with BeanCreationException,
        // and the root cause's message names the unknown storage.
        BeanCreationException failure = assertThrows(BeanCreationException.class, () -> write("database", "P1"));
        assertTrue(failure.getMostSpecificCause().getMessage().contains("Unknown 'database' audit logging storage"));
    }
}
