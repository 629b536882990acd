/*
 * Starts the plug-in on a server over a temporary folder and checks what happens to Settings.yml
 * across starts. It covers the bundled copy on first start, broken files moved aside, version
 * bumps, migration of another Config-Version, an unknown storage mode, the vault route and the
 * update check. Most tests start once so the bundled file gets written, edit its text on disk,
 * then boot again and wait for log lines. ServerHarness.waitFor only searches past the last
 * matched line, so the waits in each test must follow the order the lines are printed.
 */
package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SettingsLifecycleTest {

    @TempDir
    Path dir;

    private File settings() {
        return new File(dir.toFile(), "plugins/CocoVaults/Settings.yml");
    }

    /**
     * The Settings.yml on the test class path, compared byte for byte with what the plug-in
     * writes.
     */
    private static byte[] bundled() throws Exception {
        try (InputStream in = SettingsLifecycleTest.class.getResourceAsStream("/Settings.yml")) {
            return in.readAllBytes();
        }
    }

    /** Starts once to get the bundled file, then applies the edit and starts again. */
    private ServerHarness startWith(String search, String replacement) throws Exception {
        // The first start writes the bundled settings, so there is text to edit.
        ServerHarness server = new ServerHarness(dir.toFile()).start();
        server.stop();
        String text = Files.readString(settings().toPath());
        // Stops early if the searched text is missing, since replace would then change nothing and
        // the test would run on an unedited file.
        assertTrue(text.contains(search), search);
        Files.writeString(settings().toPath(), text.replace(search, replacement));
        // boot rather than start, so the caller can wait for the error or update lines that are
        // printed before the plug-in reports it loaded.
        server.boot();
        return server;
    }

    private File[] filesIn(String folder) {
        File[] files = new File(dir.toFile(), "plugins/CocoVaults/" + folder).listFiles();
        // listFiles gives null for a folder that doesn't exist yet, which counts here as no files.
        return files == null ? new File[0] : files;
    }

    @Test
    void firstStartWritesTheBundledSettings() throws Exception {
        try (ServerHarness server = new ServerHarness(dir.toFile()).start()) {
            server.run("join Steve", "op Steve", "Steve /cv");
            server.waitFor("[Steve] §bCocoVaults help");
            // Running a command first shows the plug-in is up before the written file is compared.
            assertArrayEquals(bundled(), Files.readAllBytes(settings().toPath()));
        }
    }

    @Test
    void brokenSettingsAreMovedToErrorsAndReplaced() throws Exception {
        // An unclosed flow sequence makes the YAML unparsable.
        try (ServerHarness server = startWith("Plugin-Settings:", "Plugin-Settings: [unclosed")) {
            server.waitFor("The Settings.yml file is corrupted or has errors.");
            server.waitFor("Plugin loaded successfully");
            server.stop();
            // A second case: the YAML parses, but the Messages section is renamed. Two files in
            // errors afterwards show this file was also moved aside and replaced by the bundled
            // copy.
            Files.writeString(settings().toPath(), Files.readString(settings().toPath()).replace("Messages:", "Texts:"));
            server.start();
            assertEquals(2, filesIn("errors").length);
            assertArrayEquals(bundled(), Files.readAllBytes(settings().toPath()));
        }
    }

    @Test
    void olderPluginVersionIsUpdatedWithABackupOnMinorAndMajorSteps() throws Exception {
        // Recorded 3.9.0 against the running 4.0.2 differs first in the major part, so a MAJOR
        // update is logged and the old file is copied to update-backups.
        try (ServerHarness server = startWith("Plugin-Version: \"4.0.2\"", "Plugin-Version: \"3.9.0\"")) {
            server.waitFor("Plugin-Version updated to 4.0.2 (MAJOR update)");
            server.waitFor("Plugin loaded successfully");
            assertEquals(1, filesIn("update-backups").length);
            assertTrue(Files.readString(filesIn("update-backups")[0].toPath()).contains("Plugin-Version: \"3.9.0\""));
            assertTrue(Files.readString(settings().toPath()).contains("# Permission nodes"), "comments are kept");
            server.stop();
            // After the update the version is written without quotes, so the search text has none.
            // 4.0.1 to 4.0.2 is a PATCH step, and the backup count staying at 1 shows that this
            // step writes no backup.
            Files.writeString(settings().toPath(), Files.readString(settings().toPath()).replace("Plugin-Version: 4.0.2", "Plugin-Version: 4.0.1"));
            server.boot();
            server.waitFor("Plugin-Version updated to 4.0.2 (PATCH update)");
            server.waitFor("Plugin loaded successfully");
            assertEquals(1, filesIn("update-backups").length);
        }
    }

    @Test
    void anotherConfigVersionIsMigratedKeepingTheOldValues() throws Exception {
        try (ServerHarness server = new ServerHarness(dir.toFile()).start()) {
            server.stop();
            // The old file gets a changed value, an older Config-Version, an extra key and no
            // Hand-Empty lines.
            String old = Files.readString(settings().toPath()).replace("Vaults-Per-Page: 45", "Vaults-Per-Page: 27")
                    .replace("Config-Version: \"4.0.2\"", "Config-Version: \"4.0.1\"\nOld-Only: 1").replaceAll("\n  Hand-Empty: .*", "");
            Files.writeString(settings().toPath(), old);
            server.start();
            // One copy of the old file goes to old-configs.
            assertEquals(1, filesIn("old-configs").length);
            YamlFile migrated = new YamlFile(settings());
            migrated.load();
            YamlFile template = new YamlFile(settings());
            template.loadFromString(new String(bundled()));
            Set<String> keys = template.getKeys(true);
            // Equal key sets mean Old-Only is dropped and Hand-Empty comes back, while the edited
            // 27 is kept and Config-Version takes the bundled value.
            assertEquals(keys, migrated.getKeys(true));
            assertEquals(27, migrated.getInt("GUI-Strings.Selector-Settings.Vaults-Per-Page", 0));
            assertEquals("4.0.2", migrated.getString("Config-Version"));
        }
    }

    @Test
    void unknownStorageModeDisablesThePlugin() throws Exception {
        try (ServerHarness server = startWith("Storage-Mode: \"JSON\"", "Storage-Mode: \"MYSQL\"")) {
            // MYSQL fails during storage setup, the plug-in disables itself and /cv then is an
            // unknown command.
            server.waitFor("Error initializing storage: java.lang.IllegalArgumentException: Unknown storage type: MYSQL");
            server.waitFor("Plugin disabled successfully.");
            server.run("join Steve", "Steve /cv");
            server.waitFor("[Steve] Unknown command.");
        }
    }

    @Test
    void routeSettingPlacesVaultsAndStopWritesAnOpenVault() throws Exception {
        try (ServerHarness server = startWith("JSONYAML-Route: \"storage/\"", "JSONYAML-Route: \"data/vaults/\"")) {
            server.waitFor("Plugin loaded successfully");
            server.run("join Steve", "op Steve", "give Steve DIAMOND 2", "Steve /cv 1");
            server.waitFor("[Steve opens] Vault #1");
            // The shift-click leaves the two diamonds in the open vault, where the check below
            // expects them in slot 0.
            server.run("click Steve 81 shift");
            // The vault is still open at stop, so its contents are written by the shutdown
            // force-close.
            server.stop();
            server.waitFor("Force closed 1 open vaults during shutdown");
            assertEquals("DIAMOND x2", server.savedItems("data/vaults/", "Steve", 1)[0].describe());
            // Nothing is written under the default storage/ route.
            assertFalse(new File(dir.toFile(), "plugins/CocoVaults/storage/" + org.bukkit.Server.offlineUuid("Steve")).exists());
        }
    }

    @ParameterizedTest
    @CsvSource({"4.0.3, 4.0.2, NEW VERSION AVAILABLE!", "4.0.2, 4.0.2, PLUGIN IS UP TO DATE!",
            "4.0.2, 4.0.2-BETA, PRE-RELEASE VERSION", "4.0.1, 4.0.2, DEVELOPMENT VERSION"})
    void updateCheckComparesTheEndpointsVersion(String published, String configured, String notice) throws Exception {
        // Written before the first start so the update check takes this file's line as the
        // published version. Published newer than configured means a new version. Equal means up
        // to date. A -BETA configured version means pre-release. Published older than configured
        // means a development version.
        Files.writeString(new File(dir.toFile(), "spigot-update.txt").toPath(), published + "\n");
        try (ServerHarness server = startWith("Plugin-Version: \"4.0.2\"", "Plugin-Version: \"" + configured + "\"")) {
            server.waitFor(notice);
        }
    }

    @Test
    void updateCheckWithoutNetworkWritesOnlyADebugLine() throws Exception {
        // With no spigot-update.txt written, the check fails. The failure must show only at FINE
        // level in latest.log, never among the console lines after "Checking".
        try (ServerHarness server = new ServerHarness(dir.toFile()).start()) {
            server.waitFor("Checking for plugin updates...");
            // Gives the check time to finish before the server stops.
            Thread.sleep(500);
            server.stop();
            String log = Files.readString(new File(dir.toFile(), "logs/latest.log").toPath());
            assertTrue(log.contains("FINE]: [CocoVaults] Could not check for updates: api.spigotmc.org"), log);
            assertFalse(String.join("\n", server.since()).contains("Could not check"));
        }
    }
}
