/*
 * Sends each event to every registered EventProcessor in registration order, after stamping it
 * with the request origin, the route and, when present, the request id from the current context. A
 * failure in one processor is logged and does not stop the processors after it. Failures that the
 * failing processor marks through faultProcessing are collected and rethrown together once all
 * processors have run.
 */
package com.selvavel.common.event;

import com.selvavel.common.context.SelvavelContextAttribute;
import com.selvavel.common.context.SelvavelContextService;
import com.selvavel.exception.SelvavelException;
import com.selvavel.model.cep.runtime.ComplexEvent;
import com.selvavel.model.cep.runtime.EventProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MultiHandlerEventProcessor implements EventProcessor, EventProcessorHandlerAware {
    private static final Logger logger = LoggerFactory.getLogger(MultiHandlerEventProcessor.class);

    /**
     * Copy-on-write so that handlers can be added while another thread iterates in process.
     */
    private final List<EventProcessor> processors = new CopyOnWriteArrayList<EventProcessor>();
    private final SelvavelContextService contextService;

    @Autowired
    public MultiHandlerEventProcessor(SelvavelContextService contextService) {
        this.contextService = contextService;
    }

    @Override
    public void addHandler(final EventProcessor eventProcessor) {
        logger.info("Add event processor: {}.", eventProcessor.getClass().getName());

        processors.add(eventProcessor);
    }

    @Override
    public <T> void process(ComplexEvent<T> complexEvent) {
        List<Throwable> processingExceptions = null;
        
        // contextService.get throws outside a context, so process must be called within one.
        complexEvent.set_origin(contextService.get(SelvavelContextAttribute.REQUEST_ORIGIN_ATTR));
        complexEvent.getAttrs().put(SelvavelContextAttribute.REQUEST_ROUTE_ATTR.getName(), contextService.get(SelvavelContextAttribute.REQUEST_ROUTE_ATTR));
        if (!Objects.isNull(contextService.get(SelvavelContextAttribute.REQUEST_ID_ATTR))) {
            complexEvent.getAttrs().put("_requestId", contextService.get(SelvavelContextAttribute.REQUEST_ID_ATTR));
        }
        
        for (EventProcessor eventProcessor : processors) {
            try {
                eventProcessor.process(complexEvent);
            } catch (Throwable exn) {
                logger.error("Error while processing event {} by {}", complexEvent, eventProcessor.getClass().getSimpleName(), exn);
                
                // Failures that are not flagged as faults are only logged.
                if (eventProcessor.faultProcessing(exn)) {
                    if (processingExceptions == null) {
                        processingExceptions = new ArrayList<Throwable>();
                    }
                    
                    processingExceptions.add(exn);
                }
            }
        }

        if (processingExceptions != null) {
            StringBuffer sb = new StringBuffer("Processing exceptions:");

            for (Throwable exn : processingExceptions) {
                sb.append('\n');
                sb.append(exn.getMessage());
            }

            // Fault messages are joined one per line, and the first fault becomes the cause; for
            // example, faults "a" and "b" give "Processing exceptions:\na\nb".
            throw new SelvavelException(sb.toString(), processingExceptions.get(0));
        }
    }
}
