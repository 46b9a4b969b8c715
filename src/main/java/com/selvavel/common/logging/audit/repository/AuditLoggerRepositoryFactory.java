/*
 * Spring factory bean that picks the AuditLoggerRepository implementation from the configured
 * storage name. The AuditLoggerConfiguration bean is looked up only when the instance is created,
 * not at construction time. The name "logger" yields a repository that writes through SLF4J, and
 * "none" yields one that drops every write. Any other name makes creation fail with
 * IllegalArgumentException.
 */
package com.selvavel.common.logging.audit.repository;

import com.selvavel.common.logging.audit.core.AuditLoggerConfiguration;
import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;
import com.selvavel.common.logging.audit.core.AuditLoggerPriority;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class AuditLoggerRepositoryFactory extends AbstractFactoryBean<AuditLoggerRepository> implements FactoryBean<AuditLoggerRepository> {

    private final AutowireCapableBeanFactory beanFactory;

    @Override
    public Class<?> getObjectType() {
        return AuditLoggerRepository.class;
    }

    @Override
    protected AuditLoggerRepository createInstance() throws Exception {
        final AuditLoggerConfiguration configuration = beanFactory.getBean(AuditLoggerConfiguration.class);
        final String storage = configuration.getStorageName();
        // A null storage name makes this switch throw NullPointerException instead of the
        // IllegalArgumentException below.
        switch (storage) {
            case "logger":
                return new AuditLoggerRepositoryLog();
            case "none":
                return new NoneAuditLoggerRepository();
            default:
                throw new IllegalArgumentException(String.format("Unknown '%s' audit logging storage, allowed are ['logger', 'none']", storage));
        }
    }

    @Autowired
    public AuditLoggerRepositoryFactory(final AutowireCapableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    /**
     * Drops every record, so callers can write without first checking whether audit storage is
     * enabled.
     */
    private static final class NoneAuditLoggerRepository implements AuditLoggerRepository {

        @Override
        public void write(AuditLoggerPriority priority, AuditLoggerMetadata metadata) {}

    }

}
