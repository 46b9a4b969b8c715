/*
 * Tests the property sources that @EnablePlatformEnvironment adds. Files in the directory named by
 * the SELVAVEL_CONFIG_DIR system property are layered over a bundled default resource. Startup
 * still succeeds when resources under META-INF/selvavel/ cannot be found.
 * RefreshableResourcePropertySource, driven by a hand-set clock, re-reads its file only once its
 * refresh interval has passed.
 */
package com.selvavel.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;

class PlatformEnvironmentTest {

    /**
     * An empty configuration class, so every property source in the environment comes from the
     * annotation alone.
     */
    @Configuration
    @EnablePlatformEnvironment
    static class WithPlatformEnvironment {
    }

    @Test
    void laterLocationsWin(@TempDir Path configDir) throws Exception {
        // Both files define b and only the default file defines a. The test expects the core file
        // to win for b and the default file to supply a.
        Files.writeString(configDir.resolve("selvavel-core-default.properties"), "a=default-file\nb=default-file\n");
        Files.writeString(configDir.resolve("selvavel-core.properties"), "b=core-file\n");
        // This is set before the context is created because the sources are read during startup.
        // It is cleared in finally so that later tests do not see the directory.
        System.setProperty("SELVAVEL_CONFIG_DIR", configDir.toString());
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(WithPlatformEnvironment.class)) {
            Environment environment = spring.getEnvironment();
            // This property appears in neither file, so it comes from the bundled default
            // resource. The next test shows that resource lives under META-INF/selvavel/.
            assertEquals("management", environment.getProperty("contextService.tenantManagementDB"));
            assertEquals("default-file", environment.getProperty("a"));
            assertEquals("core-file", environment.getProperty("b"));
        } finally {
            System.clearProperty("SELVAVEL_CONFIG_DIR");
        }
    }

    @Test
    void startsWhenTheDefaultResourceIsMissing() {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
            // The class loader hides every resource under META-INF/selvavel/. It is installed
            // before register and refresh so that environment setup goes through it.
            spring.setClassLoader(new ClassLoader(getClass().getClassLoader()) {
                @Override
                public URL getResource(String name) {
                    return name.startsWith("META-INF/selvavel/") ? null : super.getResource(name);
                }
            });
            spring.register(WithPlatformEnvironment.class);
            spring.refresh();
            assertNull(spring.getEnvironment().getProperty("contextService.tenantManagementDB"));
        }
    }

    @Test
    void editedFileIsReadAgainAfterTheRefreshInterval(@TempDir Path configDir) throws Exception {
        Path file = configDir.resolve("selvavel-core.properties");
        Files.writeString(file, "key=old\n");
        // The clock starts at 100000 ms and the interval is 60000 ms, so the first read at 100000
        // makes the file due again only after 160000.
        AtomicLong now = new AtomicLong(100_000);
        Clock clock = new Clock() {
            @Override
            public long millis() {
                return now.get();
            }

            @Override
            public Instant instant() {
                return Instant.ofEpochMilli(now.get());
            }

            @Override
            public java.time.ZoneId getZone() {
                return ZoneOffset.UTC;
            }

            @Override
            public Clock withZone(java.time.ZoneId zone) {
                return this;
            }
        };
        RefreshableResourcePropertySource source = new RefreshableResourcePropertySource("core", new FileSystemResource(file.toFile()), 60_000, clock);
        assertEquals("old", source.getProperty("key"));
        Files.writeString(file, "key=new\n");
        // At 160000 the elapsed time is 160000 - 100000 = 60000, which is not more than the
        // interval, so the cached "old" is still returned.
        now.set(160_000);
        assertEquals("old", source.getProperty("key"));
        // One millisecond later the interval has been exceeded, so the edited file is read and
        // "new" appears.
        now.set(160_001);
        assertEquals("new", source.getProperty("key"));
        // After the file is deleted, the next refresh drops the key and the lookup returns null
        // instead of failing.
        Files.delete(file);
        now.set(300_000);
        assertNull(source.getProperty("key"));
    }
}
