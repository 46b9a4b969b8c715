/*
 * Spring configuration that exposes one MultiHandlerEventProcessor bean, built with the context
 * service it uses to stamp request details onto events.
 */
package com.selvavel.common.event;

import com.selvavel.common.context.SelvavelContextService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EventAutoConfiguration {
	
        @Bean
        public MultiHandlerEventProcessor multiHandlerEventProcessor(SelvavelContextService contextService) {
            return new MultiHandlerEventProcessor(contextService);
        }
        
}
