/*
 * Gates audit writes by priority before passing them to the repository. The active priority comes
 * from the configuration through a ten-minute memoizing supplier.
 */
package com.selvavel.common.logging.audit.core;

import com.selvavel.common.logging.audit.repository.AuditLoggerRepository;
import com.selvavel.common.utils.Suppliers;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

public class AuditLoggerImpl implements AuditLogger {

  private final Supplier<AuditLoggerPriority> activePriority;

  private final AuditLoggerRepository repository;

  @Autowired
  public AuditLoggerImpl(AuditLoggerConfiguration configuration, AuditLoggerRepository repository) {
    // The configuration lookup goes through Suppliers.memoizeWithExpiration with a ten-minute
    // period rather than being read on every write.
    this.activePriority = Suppliers.memoizeWithExpiration(configuration::getActivePriority, 10, TimeUnit.MINUTES);
    this.repository = repository;
  }

  @Override
  public void write(AuditLoggerPriority priority, AuditLoggerMetadata metadata) {
    // Writes only when the active ordinal is at least the entry's ordinal. With active P1, a P2
    // entry is dropped because 1 >= 2 is false. With active OFF, both P1 and P2 are dropped.
    if (activePriority.get().isEqualOrHigherThen(priority)) {
      repository.write(priority, metadata);
    }
  }

}
