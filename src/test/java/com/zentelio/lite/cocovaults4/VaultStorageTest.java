/*
 * Checks vault storage end to end through console lines on a running server. Items put in a vault
 * must be read back after a restart, both with JSON files and NBT text and with YAML files and
 * Base64 text. A vault file or player folder that can't be read must make /cv report the load
 * error and leave the file unchanged. Settings are written while the server is stopped so the next
 * start reads them.
 */
package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class VaultStorageTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({"JSON, NBT, json", "YAML, Base64, yml"})
    void itemsPutIntoAVaultSurviveARestart(String storage, String serialization, String extension) throws Exception {
        try (ServerHarness server = new ServerHarness(dir.toFile()).start()) {
            server.stop();
            server.setting("Plugin-Settings.Storage-Mode", storage);
            server.setting("Plugin-Settings.Serialization-Type", serialization);
            server.start();
            server.run("join Steve", "op Steve", "Steve /cv");
            // Waiting for any reply to Steve moves the mark past the help output before vault 1 is
            // opened.
            server.waitFor("[Steve] ");
            server.run("Steve /cv 1");
            server.waitFor("[Steve opens] Vault #1 (54)");
            server.waitFor("Vault #1 opened.");
            // Closing the vault is what writes it, so the "closed" line means five diamonds are on
            // disk.
            server.run("give Steve DIAMOND 5", "click Steve 81 shift", "close Steve");
            server.waitFor("Vault #1 closed.");

            // After the restart Steve has to join and open the vault again, and show lists its
            // slots as read from disk.
            server.restart();
            server.run("join Steve", "op Steve", "Steve /cv 1");
            server.waitFor("[Steve opens] Vault #1");
            server.run("show Steve");
            server.waitFor("slot 0: DIAMOND x5");

            // Steve is the only player with vaults, so the single folder under storage is his;
            // size 54 is matched in both the JSON and the YAML spelling.
            File playerFolder = new File(server.dataFolder(), "storage").listFiles()[0];
            String saved = Files.readString(new File(playerFolder, "vault_1." + extension).toPath());
            assertTrue(saved.contains("\"size\": 54") || saved.contains("size: 54"), saved);
        }
    }

    @ParameterizedTest
    @CsvSource({"JSON, json", "YAML, yml"})
    void vaultsThatCantBeReadOrWrittenAreReportedAndKept(String storage, String extension) throws Exception {
        try (ServerHarness server = new ServerHarness(dir.toFile()).start()) {
            server.stop();
            server.setting("Plugin-Settings.Storage-Mode", storage);
            File unreadable = new File(server.dataFolder(), "storage/" + org.bukkit.Server.offlineUuid("Steve") + "/vault_2." + extension);
            unreadable.getParentFile().mkdirs();
            // Valid JSON or YAML whose data text the serializer can't read.
            String text = extension.equals("json") ? "{\"size\": 27, \"data\": \"garbage\"}" : "size: 27\ndata: garbage\n";
            Files.writeString(unreadable.toPath(), text);
            // A plain file where Alex's folder would be, so even a rename of vault 1 fails to
            // load.
            Files.writeString(new File(server.dataFolder(), "storage/" + org.bukkit.Server.offlineUuid("Alex")).toPath(), "not a folder");
            server.start();

            server.run("join Steve", "op Steve", "Steve /cv 2");
            server.waitFor("[Steve] §bCoco§fVaults §8» §cThe vault could not be loaded.");
            server.run("join Alex", "op Alex", "Alex /cv rename 1 Stash");
            server.waitFor("[Alex] §bCoco§fVaults §8» §cThe vault could not be loaded.");
            server.stop();
            // The unreadable file is left as it was and not overwritten.
            assertEquals(text, Files.readString(unreadable.toPath()));
        }
    }
}
