/*
 * Collects, for a class, the declared fields whose type is on a fixed list of simple types,
 * walking up through every superclass. It caches the result per class. The first getStandardFields
 * call for a class runs the reflection, and later calls return the cached StandardFields.
 */
package com.selvavel.common.reflect;

import com.selvavel.model.ID;
import com.selvavel.model.event.AlarmStatus;
import com.selvavel.model.event.Severity;
import com.selvavel.model.idtype.GId;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;

public class StandardFieldsProvider {

    /**
     * Matching is by exact class, so a primitive long field or a subtype of a listed type is not
     * picked up.
     */
    private static final List<Class<?>> VALID_TYPES = Arrays.<Class<?>>asList(
            String.class,
            ID.class,
            GId.class,
            DateTime.class,
            Long.class,
            AlarmStatus.class,
            Severity.class);

    /**
     * The cache has no size limit or expiry, so each class's entry lasts as long as the provider.
     */
    private final LoadingCache<Class<?>, StandardFields> cache = CacheBuilder.newBuilder().build(new CacheLoader<Class<?>, StandardFields>() {

        @Override
        public StandardFields load(Class<?> key) throws Exception {
            return getDeclaredFields(key);
        }
    });

    public StandardFields getStandardFields(Class<?> clazz) {
        try {
            return cache.get(clazz);
        } catch (ExecutionException ex) {
            // Loader failures are rethrown unchecked, with the cause kept.
            throw new RuntimeException(ex);
        }
    }

    private static StandardFields getDeclaredFields(Class<?> clazz) {
        Set<StandardField> fields = new HashSet<StandardField>();
        // The loop ends after Object, whose superclass is null, so inherited private fields are
        // included too.
        while (clazz != null) {
            for (Field field : clazz.getDeclaredFields()) {
                if (VALID_TYPES.contains(field.getType())) {
                    fields.add(new StandardField(field));
                }
            }
            clazz = clazz.getSuperclass();
        }
        return new StandardFields(fields);
    }

}
