/*
 * Tests MultiHandlerEventProcessor. Every registered handler receives the event even after earlier
 * handlers throw. Failures that a handler's faultProcessing accepts are gathered into one
 * SelvavelException, and values from the current context (request origin, route and request id)
 * are copied onto the event. The context, the processor and the context service come from a Spring
 * context built from the two auto-configurations.
 */
package com.selvavel.common.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvavel.common.context.ContextAutoConfiguration;
import com.selvavel.common.context.SelvavelContextAttribute;
import com.selvavel.common.context.SelvavelContextBuilder;
import com.selvavel.common.context.SelvavelContextService;
import com.selvavel.exception.SelvavelException;
import com.selvavel.model.cep.runtime.ComplexEvent;
import com.selvavel.model.cep.runtime.EventProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MultiHandlerEventProcessorTest {

    /**
     * A handler that always throws the given exception. The flag decides whether its failure
     * counts towards the combined exception.
     */
    static class Failing implements EventProcessor {
        private final RuntimeException failure;
        private final boolean faults;

        Failing(RuntimeException failure, boolean faults) {
            this.failure = failure;
            this.faults = faults;
        }

        @Override
        public <T> void process(ComplexEvent<T> event) {
            throw failure;
        }

        @Override
        public boolean faultProcessing(Throwable failure) {
            return faults;
        }
    }

    @Test
    void everyHandlerGetsTheEventAndFaultsComeBackTogether() {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(ContextAutoConfiguration.class, EventAutoConfiguration.class)) {
            SelvavelContextService contextService = spring.getBean(SelvavelContextService.class);
            MultiHandlerEventProcessor processor = spring.getBean(MultiHandlerEventProcessor.class);
            List<ComplexEvent<?>> received = new ArrayList<>();
            RuntimeException first = new IllegalStateException("first");
            processor.addHandler(new Failing(first, true));
            // faultProcessing returns false here, so this failure is left out of the combined
            // exception and its message does not appear.
            processor.addHandler(new Failing(new IllegalStateException("ignored"), false));
            processor.addHandler(new Failing(new IllegalArgumentException("second"), true));
            // This last handler only records the event if processing continues past the three
            // throwing handlers.
            processor.addHandler(new EventProcessor() {
                @Override
                public <T> void process(ComplexEvent<T> event) {
                    received.add(event);
                }
            });

            ComplexEvent<String> event = new ComplexEvent<>();
            // A context is needed because the origin, the route and the request id copied onto the
            // event are read from it.
            SelvavelException thrown = assertThrows(SelvavelException.class, () -> contextService.runWithinContext(
                    SelvavelContextBuilder.aSelvavelContext("t1").withRequestOrigin("web")
                            .withAttr(SelvavelContextAttribute.REQUEST_ROUTE_ATTR, SelvavelContextAttribute.Route.create("a,b"))
                            .withAttr(SelvavelContextAttribute.REQUEST_ID_ATTR, "r9").build(),
                    () -> processor.process(event)));

            // The message lists the counted failures after a header, one per line, in registration
            // order. The cause is the first counted failure, kept as the same instance.
            assertEquals("Processing exceptions:\nfirst\nsecond", thrown.getMessage());
            assertSame(first, thrown.getCause());
            assertEquals(1, received.size());
            assertEquals("web", event.get_origin());
            // The route is stored under "requestRoute" and prints as the list "[a, b]". The
            // request id is stored under "_requestId".
            assertEquals("[a, b]", event.getAttrs().get("requestRoute").toString());
            assertEquals("r9", event.getAttrs().get("_requestId"));
        }
    }
}
