/*
 * Imports PlayerVaultsX vaults from its YAML files. Each file is named by a player's UUID and
 * holds top-level keys such as "vault3" whose values are base64 inventory data. `runImport` picks
 * one folder, preferring "newvaults" over "vaults", and passes each `.yml` file to `convertFile`.
 * That method turns "vaultN" into index N-1, decodes the data through PlayerVaultsX's own
 * `readInventory` via reflection, and saves it. The vault and failure counters are updated for
 * each vault, and a player counts as converted once at least one of their vaults was saved.
 */
package com.zentelio.lite.cocovaults4.importers;

import com.zentelio.lite.cocovaults4.Main;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

/**
 * Import vaults from PlayerVaultsX plugin
 * Handles both newvaults and old vaults folder structures
 */
public class PlayerVaultsXImporter extends BaseImporter {

    public PlayerVaultsXImporter(Main plugin) {
        super(plugin);
    }

    @Override
    public boolean isAvailable() {
        try {
            // Check if PlayerVaults classes exist
            Class.forName("com.drtshock.playervaults.vaultmanagement.CardboardBoxSerialization");

            // Check if a vault folder exists
            File folder = getVaultFolder();
            // Both the PlayerVaultsX class and a vault folder must exist; a missing class makes
            // the lookup throw before the folder is checked.
            return folder != null && folder.exists();
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void runImport() throws Exception {
        File folder = getVaultFolder();
        if (folder == null || !folder.exists()) {
            throw new Exception("PlayerVaultsX vault folder not found");
        }

        // Only direct children ending in ".yml" are taken, and `listFiles` returns null if the
        // folder cannot be listed.
        File[] ymlFiles = folder.listFiles((d, n) -> n.endsWith(".yml"));
        if (ymlFiles == null || ymlFiles.length == 0) {
            logManager.warning("No .yml files found in " + folder.getPath());
            // Returns before closing vaults or reloading caches, leaving all counters at zero.
            return;
        }

        logManager.info("Found " + ymlFiles.length + " vault files to import");

        // Close all vaults before import
        closeAllVaults().join();

        // `convertFile` returns a UUID only when that file produced at least one saved vault, so
        // this set holds just the players who had data imported.
        Set<UUID> processedPlayers = new HashSet<>();

        for (File file : ymlFiles) {
            UUID uuid = convertFile(file);
            if (uuid != null) {
                processedPlayers.add(uuid);
            }
        }

        convertedPlayers = processedPlayers.size();

        // Invalidate caches and reload data for online players
        invalidateCachesAndReload();
    }

    @Override
    public String getPluginName() {
        return "PlayerVaultsX";
    }

    /**
     * Both paths are resolved against the world container, so they assume the plugins folder sits
     * inside it.
     */
    private File getVaultFolder() {
        // Try new vaults folder first
        File newVaults = new File(Bukkit.getWorldContainer(),
                "plugins/PlayerVaults/newvaults");
        // When "newvaults" exists the old folder is ignored entirely, even if it still holds
        // files.
        if (newVaults.exists()) {
            return newVaults;
        }

        // Fall back to old vaults folder
        File oldVaults = new File(Bukkit.getWorldContainer(),
                "plugins/PlayerVaults/vaults");
        if (oldVaults.exists()) {
            return oldVaults;
        }

        return null;
    }

    private UUID convertFile(File file) {
        UUID uuid;

        // Parse UUID from filename
        try {
            // Every ".yml" in the name is removed, e.g. "<uuid>.yml" becomes "<uuid>", and any
            // name that is not a UUID skips the whole file.
            String fileName = file.getName().replace(".yml", "");
            uuid = UUID.fromString(fileName);
        } catch (Exception e) {
            logManager.warning("Skipping invalid UUID filename: " + file.getName());
            return null;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        int fileVaultCount = 0;

        logManager.info("Processing file: " + file.getName());

        // Process each vault in the file
        for (String key : data.getKeys(false)) {
            // Keys that do not start with "vault" are skipped silently, without a warning or a
            // failure count.
            if (!key.startsWith("vault")) continue;

            int index;
            // For example "vault3" becomes 3 and then index 2. A bare "vault" leaves an empty
            // string, which fails to parse and skips that key.
            try {
                // Convert from 1-based to 0-based indexing
                index = Integer.parseInt(key.replace("vault", "")) - 1;
            } catch (Exception e) {
                logManager.warning("Invalid vault key format: " + key);
                continue;
            }

            String base64 = data.getString(key);
            // Missing or empty data is only warned about and is not counted as a failure.
            if (base64 == null || base64.isEmpty()) {
                logManager.warning("Empty vault data for " + key + " in " + file.getName());
                continue;
            }

            logManager.debug("Processing " + key + " (index " + index + ")");

            // Deserialize using PlayerVaultsX method
            ItemStack[] items = deserialize(base64);
            // A null from `deserialize` counts as a failure, while a false from `save` counts as
            // nothing.
            if (items != null) {
                if (save(uuid, index, items)) {
                    convertedVaults++;
                    fileVaultCount++;
                }
            } else {
                failedDeserializations++;
            }
        }

        if (fileVaultCount > 0) {
            logManager.info("✓ Imported " + fileVaultCount + " vaults for player " + uuid);
            return uuid;
        } else {
            logManager.warning("✗ No valid vaults found for player " + uuid);
            return null;
        }
    }

    /**
     * Deserialize PlayerVaultsX format using reflection
     */
    private ItemStack[] deserialize(String b64) {
        try {
            if (b64.trim().isEmpty()) return null;

            // `decodeLines` accepts base64 broken over several lines. Malformed input throws, and
            // the catch below turns that into null.
            byte[] bytes = Base64Coder.decodeLines(b64);
            if (bytes.length == 0) return null;

            // Use PlayerVaultsX's readInventory method
            Method m = Class.forName("com.drtshock.playervaults.vaultmanagement.CardboardBoxSerialization")
                    .getDeclaredMethod("readInventory", byte[].class);
            // The method is looked up again on every call and invoked with a null target as a
            // static method. `setAccessible` lets it be called even if it is not public.
            m.setAccessible(true);
            return (ItemStack[]) m.invoke(null, (Object) bytes);

        } catch (Exception e) {
            // Every error, whether in decoding, in the reflective lookup or inside
            // `readInventory`, ends here and returns null, which the caller counts as a failed
            // deserialization.
            logManager.error("Deserialization failed: " + e.getMessage());
            return null;
        }
    }
}
