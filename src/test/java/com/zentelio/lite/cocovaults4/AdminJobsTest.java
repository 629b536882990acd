/*
 * Runs the /cv admin sub-commands end to end against a ServerHarness started in a fresh temporary
 * folder for each test. Steve is joined and opped before every test, and the harness is closed
 * after it. Tests drive the harness with scripted lines such as join, perm, give, click and close.
 * They then block on waitFor until an expected console or chat line appears and finally check the
 * vault files under the data folder. Covered are reload, view, forceopen, migrate with its
 * confirmations and their expiry, and the admin permission check.
 */
package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults4.internal.serialization.Base64ItemSerializer;
import com.zentelio.lite.cocovaults4.internal.serialization.NBTItemSerializer;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminJobsTest {

    @TempDir
    Path dir;
    ServerHarness server;

    @BeforeEach
    void start() throws Exception {
        server = new ServerHarness(dir.toFile()).start();
        server.run("join Steve", "op Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Vault files live at storage/<offline UUID>/vault_<id>.<extension>, where the extension is
     * json or yml depending on the storage mode.
     */
    private File vaultFile(String player, int vaultId, String extension) {
        return new File(server.dataFolder(), "storage/" + Server.offlineUuid(player) + "/vault_" + vaultId + "." + extension);
    }

    /**
     * Puts a whole stack into a vault by giving it, opening the vault, shift-clicking the first
     * hotbar slot and closing, and returns only after the close message. hotbarRawSlot is the
     * vault size plus the 27 main-inventory slots: 54 + 27 = 81 for a 54-slot vault, and 27 + 27 =
     * 54 for a 27-slot one.
     */
    private void fillVault(String player, int vaultId, Material material, int amount, int hotbarRawSlot) throws Exception {
        server.run("give " + player + " " + material + " " + amount, player + " /cv " + vaultId);
        server.waitFor("[" + player + " opens] Vault #" + vaultId);
        server.run("click " + player + " " + hotbarRawSlot + " shift", "close " + player);
        server.waitFor("Vault #" + vaultId + " closed.");
    }

    @Test
    void reloadAppliesMessagesStorageModeAndSerialization() throws Exception {
        // A line without a player name runs as the console, which this command refuses.
        server.run("/cv admin reload");
        server.waitFor("[CONSOLE] §bCoco§fVaults §8» §cOnly players can use this command.");
        server.setting("Messages.Reloaded-Config", "<gold>Settings reloaded!");
        server.setting("Plugin-Settings.Storage-Mode", "YAML");
        server.setting("Plugin-Settings.Serialization-Type", "Base64");
        // One reload reports the JSON to YAML switch both before and after the configured reload
        // message.
        server.run("Steve /cv admin reload");
        server.waitFor("[Steve] §e§lWARNING: §7Switching from §eJSON §7to §eYAML");
        server.waitFor("[Steve] §bCoco§fVaults §8» §6Settings reloaded!");
        server.waitFor("[Steve] §a§lSUCCESS: §7Storage switched from §aJSON §7to §aYAML");

        // Steve is op, so his vault has 54 slots and his first hotbar slot is raw slot 81.
        fillVault("Steve", 1, Material.DIAMOND, 4, 81);
        assertFalse(vaultFile("Steve", 1, "json").exists());
        YamlFile saved = new YamlFile(vaultFile("Steve", 1, "yml"));
        saved.load();
        // The YAML file keeps the items under "data", encoded with the Base64 serializer chosen
        // above.
        assertEquals("DIAMOND x4", new Base64ItemSerializer().deserialize(saved.getString("data"))[0].describe());
    }

    @Test
    void viewOpensOnlineAndOfflinePlayersVaultsAndSavesChanges() throws Exception {
        server.run("join Alex", "perm Alex cocovaults.open", "perm Alex cocovaults.quantity.3");
        // Alex has only the open and quantity permissions, so his vault has 27 slots and raw slot
        // 54 is his first hotbar slot.
        fillVault("Alex", 1, Material.DIAMOND, 7, 54);
        server.run("Steve /cv admin view Alex 1");
        server.waitFor("[Steve opens] §4[ADMIN] §eAlex §7- #1 (27)");
        server.waitFor("Viewing vault #1 of Alex.");
        server.run("close Steve", "quit Alex");

        // After the restart Alex is offline, so view has to read his vault from storage.
        server.restart();
        server.run("join Steve", "op Steve", "give Steve GOLD_INGOT 3", "Steve /cv admin view Alex 1");
        server.waitFor("[Steve opens] §4[ADMIN] §eAlex §7- #1 (27)");
        // Steve views Alex's 27-slot vault, so Steve's first hotbar slot is raw 54; the gold lands
        // in slot 1 because slot 0 holds the diamonds.
        server.run("click Steve 54 shift", "close Steve");
        server.waitFor("Vault #1 closed.");
        ItemStack[] saved = server.savedItems("Alex", 1);
        assertEquals("DIAMOND x7", saved[0].describe());
        assertEquals("GOLD_INGOT x3", saved[1].describe());

        // Error paths: an unknown player, a vault number beyond Alex's three, and a missing
        // number.
        server.run("Steve /cv admin view Nobody 1");
        server.waitFor("Nobody has never played on this server.");
        server.run("Steve /cv admin view Alex 9");
        server.waitFor("Alex has no vault #9.");
        server.run("Steve /cv admin view Alex");
        server.waitFor("Usage: /cv admin view <player> <number>");
    }

    @Test
    void forceOpenOpensTheTargetsVaultAtHisSize() throws Exception {
        // forceopen takes the vault number before the player and opens the vault at the target's
        // own size, 18 from his size permission.
        server.run("join Alex", "perm Alex cocovaults.size.18", "Steve /cv admin forceopen 2 Alex");
        server.waitFor("[Alex opens] Vault #2 (18)");
        server.waitFor("[Steve] §bCoco§fVaults §8» §aOpened vault #2 for Alex.");
        server.run("Steve /cv admin forceopen 2 Nobody");
        server.waitFor("Nobody is not online.");
    }

    @Test
    void migrateRewritesEveryVaultAfterThreeConfirmations() throws Exception {
        server.run("join Alex", "op Alex");
        fillVault("Alex", 1, Material.DIAMOND, 7, 81);
        fillVault("Alex", 2, Material.APPLE, 5, 81);
        fillVault("Steve", 3, Material.EMERALD, 2, 81);
        // Equal source and target, and then an unknown type, are both refused without counting a
        // confirmation.
        server.run("Steve /cv admin migrate JSON JSON");
        server.waitFor("Source and target storage are the same.");
        server.run("Steve /cv admin migrate JSON XML");
        server.waitFor("Unknown storage type: XML.");
        // Lower-case names are accepted and count as the first of three confirmations.
        server.run("Steve /cv admin migrate json yaml");
        server.waitFor("Confirmation 1 of 3.");
        server.run("Steve /cv admin migrate JSON YAML");
        server.waitFor("Confirmation 2 of 3.");
        // The third run starts the migration: the other online player is kicked, and the action
        // bar shows progress over all three vault files.
        server.run("Steve /cv admin migrate JSON YAML");
        server.waitFor("[Alex kicked] §cStorage migration in progress (JSON -> YAML).");
        server.waitFor("[Steve action bar] §8[§a||||||||||||||||||||§8] §f3/3 (100.0%)");
        server.waitFor("Vaults migrated: 3");
        server.waitFor("Set Plugin-Settings.Storage-Mode to YAML");

        // The migration leaves one backup folder holding the old JSON files by player UUID, and
        // removes the JSON originals.
        File[] backups = new File(server.dataFolder(), "backups").listFiles();
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], Server.offlineUuid("Alex") + "/vault_2.json").exists());
        assertFalse(vaultFile("Alex", 2, "json").exists());
        YamlFile migrated = new YamlFile(vaultFile("Alex", 2, "yml"));
        migrated.load();
        // No serialization type is set in this test, and the migrated data reads back with the NBT
        // serializer.
        assertEquals("APPLE x5", new NBTItemSerializer().deserialize(migrated.getString("data"))[0].describe());
    }

    @Test
    void migrateConfirmationsExpireAfterThirtySeconds() throws Exception {
        server.run("Steve /cv admin migrate JSON YAML");
        server.waitFor("Confirmation 1 of 3.");
        // Waiting just past 30 seconds lets the earlier confirmation expire, so the count restarts
        // at 1.
        Thread.sleep(30_500);
        server.run("Steve /cv admin migrate JSON YAML");
        server.waitFor("Confirmation 1 of 3.");
    }

    @Test
    void adminCommandsNeedThePermission() throws Exception {
        // Bob joins with no permissions at all.
        server.run("join Bob", "Bob /cv admin reload");
        server.waitFor("[Bob] §bCoco§fVaults §8» §cYou don't have permission to do that.");
        // With the admin permission, an unknown sub-command gets its own message, and a bare /cv
        // admin shows the help.
        server.run("perm Bob cocovaults.admin", "Bob /cv admin foo");
        server.waitFor("[Bob] §bCoco§fVaults §8» §cUnknown admin command.");
        server.run("Bob /cv admin");
        server.waitFor("[Bob] §bCocoVaults help");
    }
}
