/*
 * Lets event processors register with a component that forwards events.
 */
package com.selvavel.common.event;

import com.selvavel.model.cep.runtime.EventProcessor;

public interface EventProcessorHandlerAware {
	void addHandler(EventProcessor eventProcessor);
}
