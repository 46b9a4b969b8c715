/*
 * Wraps one reflected field so its value can be read from a document along with its name and
 * declared type. Read failures are logged and give null instead of throwing.
 */
package com.selvavel.common.reflect;

import com.selvavel.model.Document;
import com.selvavel.model.idtype.GId;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardField {

    private static final Logger logger = LoggerFactory.getLogger(StandardField.class);

    private final Field field;

    public StandardField(Field field) {
        this.field = field;
    }

    public Object get(Document<GId> object) {
        try {
            // This runs on every read, so private fields can be read without setting access once
            // in the constructor.
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            logger.error("Cant read field {} from object {}", field, object);
            // Any failure returns null, so a caller can't tell a failed read from a field that
            // holds null.
            return null;
        }
    }

    public String getName() {
        return field.getName();
    }

    public Class<?> getReturnType() {
        return field.getType();
    }

    @Override
    public String toString() {
        return field.toString();
    }

}
