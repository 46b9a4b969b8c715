/*
 * Checks that StandardFieldsProvider collects accepted fields from a Document subclass and its
 * superclasses, caches the result per class, and reads field values and types through the returned
 * accessors.
 */
package com.selvavel.common.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selvavel.model.Document;
import com.selvavel.model.event.Severity;
import com.selvavel.model.idtype.GId;

import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class StandardFieldsProviderTest {

    static class Base extends Document<GId> {
        /**
         * The initializers give known values, which the accessors must read back from a new
         * instance.
         */
        private GId source = new GId("42");
        private String text = "hello";
        private long primitive = 1;
    }

    static class Alarm extends Base {
        private DateTime time = new DateTime(0);
        private Long count = 7L;
        private Severity severity = Severity.MAJOR;
        private Object other = "not standard";
    }

    @Test
    void collectsStandardFieldsAlongTheHierarchyAndReadsThem() {
        StandardFieldsProvider provider = new StandardFieldsProvider();
        StandardFields fields = provider.getStandardFields(Alarm.class);
        Set<String> names = new TreeSet<>();
        fields.getFields().forEach(field -> names.add(field.getName()));
        // Fields from both Alarm and Base are included. The primitive long and the Object-typed
        // field are left out, while the boxed Long, DateTime, enum, GId and String fields are
        // kept.
        assertEquals(Set.of("count", "severity", "source", "text", "time"), names);
        assertFalse(fields.contains("primitive"));
        // A second lookup returns the same instance, so the result is cached per class.
        assertSame(fields, provider.getStandardFields(Alarm.class));

        Alarm alarm = new Alarm();
        assertEquals(new GId("42"), fields.get("source").get(alarm));
        assertEquals(7L, fields.get("count").get(alarm));
        // The accessor reports the field's declared type.
        assertEquals(Severity.class, fields.get("severity").getReturnType());
    }
}
