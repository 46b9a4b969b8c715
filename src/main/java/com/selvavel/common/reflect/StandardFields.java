/*
 * Indexes a set of wrapped fields by field name so they can be listed, checked or looked up by
 * that name.
 */
package com.selvavel.common.reflect;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StandardFields {
    private final Map<String, StandardField> path2Field = new HashMap<String, StandardField>();

    public StandardFields(Set<StandardField> fields) {
        for (StandardField field : fields) {
            // Names that repeat overwrite each other, and the one iterated last is kept, so the
            // set's iteration order decides which one stays.
            path2Field.put(field.getName(), field);
        }
    }
    
    public Iterable<StandardField> getFields() {
        return path2Field.values();
    }
    
    public boolean contains(String path) {
        return path2Field.containsKey(path);
    }

    /**
     * Returns null for an unknown name.
     */
    public StandardField get(String path) {
        return path2Field.get(path);
    }

    @Override
    public String toString() {
        return path2Field.toString();
    }
}
