/*
 * Supplies a per-tenant managed object used as alarm source; the shown caller treats null as none
 * available.
 */
package com.selvavel.common.collection.callback;

import com.selvavel.model.ManagedObject;
import com.selvavel.model.idtype.GId;

public interface TaskRejectionAlarmSourceProvider {
    ManagedObject<GId> getOrCreate(String tenantId);
}
