/*
 * Drives the static Configurator against a temporary config.ini. start returns a reload Runnable,
 * and load binds a Settings subclass whose fields are filled from its annotated section.
 * setOverrides layers values on top that win over the file until they are removed. tearDown clears
 * overrides and stops the Configurator after each test, because these static calls are shared
 * across tests.
 */
package com.jaltenor.fabric.common.ini;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ConfiguratorTest {
    /**
     * Fields map to keys of the [app] section, addressed as app.name and app.size, and their
     * initializers are the defaults the tests expect to fall back to.
     */
    @Settings.section("app")
    public static class AppSettings extends Settings {
        public String name = "dflt";
        public int size = 1;
    }

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        Configurator.setOverrides(Map.of());
        Configurator.stop();
    }

    /**
     * Writes the file first and then starts on its path; the tests run the returned Runnable to
     * reread the file.
     */
    private Runnable start(String content) throws IOException {
        Path ini = dir.resolve("config.ini");
        Files.writeString(ini, content);
        return Configurator.start(ini.toString());
    }

    private void write(String content) throws IOException {
        Files.writeString(dir.resolve("config.ini"), content);
    }

    @Test
    void loadReadsFileAndReloadPicksUpChange() throws IOException {
        Runnable reload = start("[app]\nname=fromFile\nsize=5\n");
        AppSettings s = Configurator.load(AppSettings.class);
        assertEquals("fromFile", s.name);
        assertEquals(5, s.size);

        write("[app]\nname=changed\nsize=6\n");
        // The same instance s is updated in place, so code holding a loaded Settings sees changes
        // without loading again.
        reload.run();
        assertEquals("changed", s.name);
        assertEquals(6, s.size);
    }

    @Test
    void keyRemovedFromFileRevertsToDefaultAndBadValueKeepsDefault() throws IOException {
        // notANumber can't go into an int field, so size keeps its default 1 and the load still
        // succeeds.
        Runnable reload = start("[app]\nname=fromFile\nsize=notANumber\n");
        AppSettings s = Configurator.load(AppSettings.class);
        assertEquals(1, s.size);

        write("[app]\n");
        // With name gone from the file, the reload sets it back to the field default dflt.
        reload.run();
        assertEquals("dflt", s.name);
    }

    @Test
    void overrideWinsOverFileAndRemovalRevertsToFile() throws IOException {
        start("[app]\nname=fromFile\n");
        AppSettings s = Configurator.load(AppSettings.class);

        // Setting an override updates the already loaded s at once, with no reload needed.
        Configurator.setOverrides(Map.of("app.name", "over"));
        assertEquals("over", s.name);
        // Both snapshots report the current value and the field default dflt, not the file value
        // fromFile.
        FieldData fd = Configurator.settingsSnapshot().get("app.name");
        assertEquals("over", fd.value());
        assertEquals("dflt", fd.defaultValue());
        OverrideValue ov = Configurator.overridesSnapshot().get("app.name");
        assertEquals("over", ov.value());
        assertEquals("dflt", ov.defaultValue());

        Configurator.setOverrides(Map.of());
        assertEquals("fromFile", s.name);
        assertTrue(Configurator.overridesSnapshot().isEmpty());
    }

    @Test
    void overrideAppliesToSettingsLoadedLater() throws IOException {
        start("[app]\nname=fromFile\n");
        // An Integer override for app.size also applies to a Settings class first loaded after it
        // was set.
        Configurator.setOverrides(Map.of("app.size", 9));
        assertEquals(9, Configurator.load(AppSettings.class).size);
    }

    @Test
    void fileChangeToOverriddenKeyIsIgnoredUntilOverrideRemoved() throws IOException {
        Runnable reload = start("[app]\nname=fromFile\nsize=2\n");
        AppSettings s = Configurator.load(AppSettings.class);
        Configurator.setOverrides(Map.of("app.name", "over"));

        write("[app]\nname=changed\nsize=3\n");
        // The reload changes size to 3 but leaves the overridden name alone. Clearing the
        // overrides then applies the file's newer value, changed, not the one read at start.
        reload.run();
        assertEquals("over", s.name);
        assertEquals(3, s.size);

        Configurator.setOverrides(Map.of());
        assertEquals("changed", s.name);
    }

    @Test
    void loadBeforeStartBuildsFromConstructorAndExpandsEnv() {
        // A system property, not an environment variable, still fills ${CONFIGURATOR_TEST_VAR} in
        // the field default.
        System.setProperty("CONFIGURATOR_TEST_VAR", "expanded");
        try {
            // No start has run in this test, so load builds the instance from its field
            // initializers.
            EnvSettings s = Configurator.load(EnvSettings.class);
            assertEquals("x-expanded", s.path);
            assertEquals(4, s.count);
        } finally {
            System.clearProperty("CONFIGURATOR_TEST_VAR");
        }
    }

    /**
     * Carries no section annotation; the test checks only its initializer values.
     */
    public static class EnvSettings extends Settings {
        public String path = "x-${CONFIGURATOR_TEST_VAR}";
        public int count = 4;
    }
}
