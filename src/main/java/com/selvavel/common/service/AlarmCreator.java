/*
 * Declares creating an alarm for a managed object under a service name.
 */
package com.selvavel.common.service;

import com.selvavel.model.ManagedObject;
import com.selvavel.model.idtype.GId;

public interface AlarmCreator {

    void createFor(ManagedObject<GId> mo, String serviceName);

}
