/*
 * Tests BaseNameProvider.getName, which joins prefix, base name and suffix with the separator and
 * leaves out the parts that are missing.
 */
package com.selvavel.common.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BaseNameProviderTest {

    /**
     * An anonymous subclass supplies the base name that getBaseName returns.
     */
    private static BaseNameProvider named(String baseName) {
        return new BaseNameProvider() {
            @Override
            protected String getBaseName() {
                return baseName;
            }
        };
    }

    @Test
    void joinsNonEmptyGroupsWithTheSeparator() {
        BaseNameProvider provider = named("core");
        provider.setNamePrefix("app");
        provider.setNameSuffix("dev");
        provider.setSeparator("-");
        assertEquals("app-core-dev", provider.getName());

        // With a null base name only prefix and suffix are joined, giving "a-b" with no doubled
        // separator.
        BaseNameProvider withoutBase = named(null);
        withoutBase.setNamePrefix("a");
        withoutBase.setNameSuffix("b");
        withoutBase.setSeparator("-");
        assertEquals("a-b", withoutBase.getName());

        // With the prefix null and no suffix set, the base name alone is returned, without a
        // separator.
        BaseNameProvider onlyBase = named("core");
        onlyBase.setNamePrefix(null);
        onlyBase.setSeparator("-");
        assertEquals("core", onlyBase.getName());
        assertEquals("", named("").getName());
    }
}
