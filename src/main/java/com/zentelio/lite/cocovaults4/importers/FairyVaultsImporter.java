/*
 * Copies every FairyVaults vault into this plugin by reaching into FairyVaults' own objects
 * through reflection, since it reads that plugin's live database connection instead of its files.
 * `isAvailable` checks that the plugin and its bundled `VirtualInventory` class are both present.
 * `runImport` walks a chain of calls to get a JDBC connection: plugin, database manager, private
 * connection source, read-only connection, then the underlying connection. It queries all vaults
 * with their owners, turns each stored blob back into items with `VirtualInventory`, and saves
 * them under per-player indexes that count up from 0. It updates the inherited counters and
 * releases the connection in a finally block.
 */
package com.zentelio.lite.cocovaults4.importers;

import com.zentelio.lite.cocovaults4.Main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class FairyVaultsImporter extends BaseImporter {

    public FairyVaultsImporter(Main plugin) {
        super(plugin);
    }

    @Override
    public boolean isAvailable() {
        // Check if FairyVaults plugin is loaded
        Plugin fairyPlugin = Bukkit.getPluginManager().getPlugin("FairyVaults");
        // A null plugin means FairyVaults is not loaded, so no reflective lookup below can work.
        if (fairyPlugin == null) {
            return false;
        }

        // Double check by trying to access a FairyVaults class
        try {
            // The plugin being loaded is not enough: `runImport` needs this bundled class to
            // deserialize vault blobs, so its absence also makes the importer unavailable.
            Class.forName("de.rexlmanu.fairyvaults.libs.invui.invui.inventory.VirtualInventory");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void runImport() throws Exception {
        // Checked again because `runImport` does not depend on `isAvailable` having been called
        // first.
        Plugin fairyPlugin = Bukkit.getPluginManager().getPlugin("FairyVaults");
        if (fairyPlugin == null) {
            throw new Exception("FairyVaults plugin not found");
        }

        logManager.info("Starting FairyVaults data import...");

        // Close all vaults before import
        closeAllVaults().join();

        // Track vault indexes per player (not player+vault ID)
        Map<String, AtomicInteger> vaultIds = new HashMap<>();

        // Get the FairyVaults database manager
        Object databaseManager = fairyPlugin.getClass().getMethod("databaseManager").invoke(fairyPlugin);

        // Get connection source
        Field connSourceField = databaseManager.getClass().getDeclaredField("connectionSource");
        // `getDeclaredField` only finds fields declared on the manager's runtime class itself, and
        // `setAccessible` lifts Java access checks so a non-public field can still be read.
        connSourceField.setAccessible(true);
        Object connectionSource = connSourceField.get(databaseManager);

        // The connection source hands out a connection for the "vaults" table; this same object is
        // what the finally block passes back to `releaseConnection`.
        Object readOnlyConnection = connectionSource.getClass()
                .getMethod("getReadOnlyConnection", String.class)
                .invoke(connectionSource, "vaults");

        Connection connection = (Connection) readOnlyConnection.getClass()
                .getMethod("getUnderlyingConnection")
                .invoke(readOnlyConnection);

        // These are closed in the finally block, and the read-only connection is released back
        // to its source there.
        PreparedStatement statement = null;
        ResultSet results = null;

        try {
            // The inner join drops any vault with no matching user row. The ascending vault id
            // order fixes the index order: a player owning vaults 7, 12 and 30 gets indexes 0, 1
            // and 2.
            statement = connection.prepareStatement(
                    "SELECT vaults.id as vaultid, vault_users.player_id as playerid, vaults.items as itemset " +
                            "FROM vaults, vault_users " +
                            "WHERE vault_users.id = vaults.user_id " +
                            "ORDER BY vaults.id ASC"
            );

            results = statement.executeQuery();

            // Get VirtualInventory class
            Class<?> virtInvClass = Class.forName("de.rexlmanu.fairyvaults.libs.invui.invui.inventory.VirtualInventory");
            // `deserialize` is static, which is why it is invoked below with a null target.
            Method deserialize = virtInvClass.getMethod("deserialize", byte[].class);
            deserialize.setAccessible(true);
            Method getItems = virtInvClass.getMethod("getUnsafeItems");
            getItems.setAccessible(true);

            while (results.next()) {
                try {
                    int vaultId = results.getInt("vaultid");
                    String uuidString = results.getString("playerid");
                    byte[] itemData = results.getBytes("itemset");

                    UUID playerUUID;
                    try {
                        // A row whose player id is not a UUID is skipped without being counted as
                        // a failure.
                        playerUUID = UUID.fromString(uuidString);
                    } catch (IllegalArgumentException e) {
                        logManager.warning("Skipping invalid UUID: " + uuidString);
                        continue;
                    }

                    logManager.info("Processing vault " + vaultId + " for player " + playerUUID);

                    // Deserialize the vault inventory
                    Object virtInv = deserialize.invoke(null, itemData);
                    ItemStack[] itemStacks = (ItemStack[]) getItems.invoke(virtInv);

                    // A null item array counts as a failed deserialization and takes no index from
                    // the player's counter.
                    if (itemStacks != null) {
                        // Get next available slot for this player
                        int vaultIndex = vaultIds.computeIfAbsent(uuidString, k -> new AtomicInteger()).getAndIncrement();

                        // A vault that fails to save is neither counted as converted nor as
                        // failed.
                        if (!save(playerUUID, vaultIndex, itemStacks)) continue;
                        convertedVaults++;
                        logManager.info("✓ Successfully imported vault " + vaultId + " (index " + vaultIndex + ") for player " + playerUUID);
                    } else {
                        failedDeserializations++;
                        logManager.warning("✗ Failed to deserialize vault " + vaultId + " for player " + playerUUID);
                    }

                } catch (Exception e) {
                    // The cursor still points at the row that threw, so its vault id can be read
                    // again for the error message.
                    int vaultId = results.getInt("vaultid");
                    logManager.error("Failed to process vault " + vaultId + ": " + e.getMessage());
                    failedDeserializations++;
                }
            }

        } finally {
            // Proper ResultSet cleanup
            if (results != null) {
                try {
                    results.close();
                } catch (Exception ignore) {}
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception ignore) {}
            }
            // Every public method named `releaseConnection` is tried with the read-only
            // connection; any overload that rejects it throws, and that error is ignored.
            for (Method release : connectionSource.getClass().getMethods()) {
                if (release.getName().equals("releaseConnection")) {
                    try {
                        release.invoke(connectionSource, readOnlyConnection);
                    } catch (Exception ignore) {}
                }
            }
        }

        // A player is counted here once at least one of their vaults deserialized to a non-null
        // array, even if every save for that player failed.
        convertedPlayers = vaultIds.size();
        logManager.info("Processed " + convertedVaults + " vaults for " + convertedPlayers + " players");

        // Invalidate caches and reload data for online players
        invalidateCachesAndReload();
    }

    @Override
    public String getPluginName() {
        return "FairyVaults";
    }
}
