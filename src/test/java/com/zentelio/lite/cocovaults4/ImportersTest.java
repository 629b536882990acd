/*
 * Checks each vault importer end to end. makeData writes the data layout for the named importer
 * under plugins, and a ServerHarness is started in the same temporary folder. /cv admin import
 * then runs it while the online player is kicked. The test reads the totals from the report, opens
 * the imported vaults through /cv and /cv admin view, and runs the same import again to compare
 * the totals. A second test covers an importer with no data, an unknown importer name and a
 * missing argument.
 */
package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults4.internal.serialization.Base64ItemSerializer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each importer reads hand-made data of two players, Alex (online) and Bob (offline): Alex's
 * third entry can't be decoded; in the stand-ins' item text a vault is one "MATERIAL AMOUNT" line
 * a slot.
 */
class ImportersTest {

    /**
     * Both players are identified by Server.offlineUuid of their names in every data layout.
     */
    static final UUID ALEX = Server.offlineUuid("Alex");
    static final UUID BOB = Server.offlineUuid("Bob");
    /**
     * The empty line leaves slot 1 empty, so this vault holds diamonds in slot 0 and apples in
     * slot 2.
     */
    static final String ALEX_1 = "DIAMOND 5\n\nAPPLE 3";
    static final String ALEX_2 = "GOLD_INGOT 2";
    /**
     * No Material has this name, so this vault fails to decode and gives the single failure in
     * each report.
     */
    static final String BROKEN = "UNOBTAINIUM 1";
    static final String BOB_1 = "EMERALD 4";
    static final String BOB_2 = "STICK 16";

    @TempDir
    Path dir;

    /**
     * The importers' data sits in the plugins folder inside the temporary directory, one subfolder
     * per source.
     */
    private File plugins() {
        return new File(dir.toFile(), "plugins");
    }

    private void write(String path, String text) throws Exception {
        File file = new File(plugins(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens an H2 file database at plugins/<name>/data and runs each statement in the order given.
     */
    private void sql(String name, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + new File(plugins(), name + "/data").getAbsolutePath())) {
            for (String statement : statements) {
                connection.createStatement().execute(statement);
            }
        }
    }

    /**
     * Binds values by position. Any String containing a space is item text and is stored as UTF-8
     * bytes for the BLOB column, while UUID strings and numbers are bound unchanged. For example,
     * "STICK 16" becomes bytes, but the text of a UUID does not.
     */
    private void insert(String name, String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + new File(plugins(), name + "/data").getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i] instanceof String && ((String) values[i]).contains(" ")
                        ? ((String) values[i]).getBytes(StandardCharsets.UTF_8) : values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Takes arguments in key and item-text pairs, such as "0", "DIAMOND 5", and builds {"vaults":
     * {"0": {"inventory": "..."}}}. Each inventory is one real ItemStack encoded with the Base64
     * serializer.
     */
    private static String legacy(String... vaults) throws Exception {
        StringBuilder json = new StringBuilder("{\"vaults\": {");
        for (int i = 0; i < vaults.length; i += 2) {
            String[] parts = vaults[i + 1].split(" ");
            String inventory = new Base64ItemSerializer().serialize(new ItemStack[]{new ItemStack(Material.valueOf(parts[0]), Integer.parseInt(parts[1]))});
            json.append(i > 0 ? ", " : "").append('"').append(vaults[i]).append("\": {\"inventory\": \"").append(inventory).append("\"}");
        }
        return json.append("}}").toString();
    }

    /** Returns Bob's second vault number as the importer numbers it. */
    private int makeData(String importer) throws Exception {
        // Every layout holds five entries, three for Alex and two for Bob, with one of Alex's
        // unreadable, which gives four imported and one failed.
        switch (importer) {
            case "playervaultsx":
                // The keys carry the vault numbers, so Bob's vault4 imports as number 4.
                write("PlayerVaults/newvaults/" + ALEX + ".yml", "vault1: " + base64(ALEX_1) + "\nvault2: " + base64(ALEX_2) + "\nvault3: " + base64(BROKEN) + "\n");
                write("PlayerVaults/newvaults/" + BOB + ".yml", "vault1: " + base64(BOB_1) + "\nvault4: " + base64(BOB_2) + "\n");
                return 4;
            case "axvaults":
                // Each row stores its own vault number in id, which is why Bob's second row uses
                // 4.
                sql("AxVaults", "CREATE TABLE axvaults_data (id INT NOT NULL, uuid VARCHAR(36) NOT NULL, storage BLOB)");
                Object[][] rows = {{1, ALEX, ALEX_1}, {2, ALEX, ALEX_2}, {3, ALEX, BROKEN}, {1, BOB, BOB_1}, {4, BOB, BOB_2}};
                for (Object[] row : rows) {
                    // UUIDs go in as text; the item text holds a space, so insert stores it as
                    // bytes.
                    insert("AxVaults", "INSERT INTO axvaults_data VALUES (?, ?, ?)", row[0], row[1].toString(), row[2]);
                }
                return 4;
            case "fairyvaults":
                sql("FairyVaults", "CREATE TABLE vault_users (id INT PRIMARY KEY, player_id VARCHAR(36) NOT NULL)",
                        "CREATE TABLE vaults (id INT PRIMARY KEY, user_id INT NOT NULL, items BLOB)");
                insert("FairyVaults", "INSERT INTO vault_users VALUES (?, ?)", 1, ALEX.toString());
                insert("FairyVaults", "INSERT INTO vault_users VALUES (?, ?)", 2, BOB.toString());
                // Vault ids are shared by all users and interleave between players. The vaults
                // table stores no per-player vault number, and Bob's second vault, id 14, is
                // expected at number 2.
                Object[][] vaults = {{10, 1, ALEX_1}, {11, 2, BOB_1}, {12, 1, ALEX_2}, {13, 1, BROKEN}, {14, 2, BOB_2}};
                for (Object[] vault : vaults) {
                    // Each row is passed as the whole varargs array, binding id, user_id and items
                    // in that order.
                    insert("FairyVaults", "INSERT INTO vaults VALUES (?, ?, ?)", vault);
                }
                return 2;
            case "endervaults":
                // Files are named <number>.vault in one folder per UUID and hold the item text
                // itself.
                write("EnderVaults/data/" + ALEX + "/1.vault", ALEX_1);
                write("EnderVaults/data/" + ALEX + "/2.vault", ALEX_2);
                write("EnderVaults/data/" + ALEX + "/3.vault", BROKEN);
                write("EnderVaults/data/" + BOB + "/1.vault", BOB_1);
                write("EnderVaults/data/" + BOB + "/4.vault", BOB_2);
                return 4;
            default:
                // Keys start at 0; a key that is no number can't be read.
                String extension = importer.equals("legacy") ? ".yml" : ".json";
                // Keys 0, 1 and 3 become vaults 1, 2 and 4, so Bob's second vault is again 4, and
                // Alex's key x is the one failure.
                String alex = legacy("0", "DIAMOND 5", "1", ALEX_2, "x", "STICK 1");
                String bob = legacy("0", BOB_1, "3", BOB_2);
                if (extension.equals(".yml")) {
                    // Unquoting the key leaves JSON-style flow mappings, which YAML also reads.
                    alex = alex.replace("{\"vaults\"", "{vaults");
                    bob = bob.replace("{\"vaults\"", "{vaults");
                }
                write("CocoVaults/vaults/" + ALEX + extension, alex);
                write("CocoVaults/vaults/" + BOB + extension, bob);
                return 4;
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"playervaultsx", "axvaults", "fairyvaults", "endervaults", "cocovaults3", "legacy"})
    void importsEveryReadableVaultOfBothPlayers(String importer) throws Exception {
        // Bob never joins, so his name and UUID are written here before start; the test later
        // opens his vault with /cv admin view Bob.
        Files.writeString(new File(dir.toFile(), "known-players.txt").toPath(), "Bob " + BOB + "\n");
        int bobsSecondVault = makeData(importer);
        try (ServerHarness server = new ServerHarness(dir.toFile()).start()) {
            // Alex is online during the import and is kicked by it, while Bob stays offline
            // throughout.
            server.run("join Steve", "op Steve", "join Alex", "Steve /cv admin import " + importer);
            server.waitFor("[Alex kicked] §cImporting vaults from " + importer + ".");
            server.waitFor("Vaults imported: 4");
            server.waitFor("Players: 2");
            server.waitFor("Failed: 1");

            // Alex rejoins after the kick and is opped so /cv can open his vaults.
            server.run("join Alex", "op Alex", "Alex /cv 1");
            server.waitFor("[Alex opens] Vault #1");
            server.run("show Alex", "close Alex");
            // Only slot 0 of each vault is checked.
            server.waitFor("slot 0: DIAMOND x5");
            server.run("Alex /cv 2");
            server.waitFor("[Alex opens] Vault #2");
            server.run("show Alex");
            server.waitFor("slot 0: GOLD_INGOT x2");
            // Bob's second vault is opened at the number makeData returned for this importer.
            server.run("Steve /cv admin view Bob " + bobsSecondVault);
            server.waitFor("[Steve opens] §4[ADMIN] §eBob §7- #" + bobsSecondVault);
            server.run("show Steve");
            server.waitFor("slot 0: STICK x16");
            if (importer.equals("cocovaults3") || importer.equals("legacy")) {
                // Both importers of makeData's default branch leave exactly one legacy_backup_
                // entry in the CocoVaults folder.
                assertEquals(1, new File(plugins(), "CocoVaults").listFiles((d, n) -> n.startsWith("legacy_backup_")).length);
            }
            // The same import again counts this run alone.
            server.run("Steve /cv admin import " + importer);
            server.waitFor("Vaults imported: 4");
            server.waitFor("Players: 2");
            server.waitFor("Failed: 1");
        }
    }

    @Test
    void unavailableAndUnknownImportersAreReported() throws Exception {
        try (ServerHarness server = new ServerHarness(dir.toFile()).start()) {
            // Nothing was written under plugins, so the named importer reports that it has no
            // data.
            server.run("join Steve", "op Steve", "Steve /cv admin import AxVaults");
            server.waitFor("The AxVaults importer has no data to read.");
            server.run("Steve /cv admin import foo");
            server.waitFor("No importer named foo.");
            server.waitFor("Importers:");
            // Six importers are listed, and with no data present each of their lines ends in
            // unavailable.
            for (int i = 0; i < 6; i++) {
                assertTrue(server.waitFor("§7- ").endsWith(": §cunavailable"));
            }
            server.run("Steve /cv admin import");
            server.waitFor("Usage: /cv admin import <plugin>");
        }
    }
}
