package com.selvavel.common.service;

import com.selvavel.model.ManagedObject;
import com.selvavel.model.idtype.GId;

/**
 * Declares resolving a name or id to a managed alarm source.
 */
public interface AlarmSourceProvider {

    ManagedObject<GId> getOrCreate(String alarmSourceNameOrId);

}
