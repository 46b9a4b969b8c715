/*
 * Contract for raising an alarm on a given source object with a rejection message.
 */
package com.selvavel.common.collection.callback;

import com.selvavel.model.ManagedObject;
import com.selvavel.model.idtype.GId;

public interface PendingTaskRejectionAlarmCreator {
    void createFor(ManagedObject<GId> rejectionAlarmSource, String rejectionMessage);
}
