/*
 * Stores each vault as a YAML file inside a per-player folder named by the player UUID, with a
 * .yml file name built from the vault id. initialize must finish first, because it sets
 * storageFolder, from which every path is resolved. Each operation runs asynchronously and returns
 * a future. Contents and the optional icon pass through the factory's serializer as strings. Load
 * and save errors are logged and then rethrown so the future fails. Unlike the JSON adapter,
 * missing size or data keys fall back to defaults instead of failing the load.
 */
package com.zentelio.lite.cocovaults4.internal.storage.impl;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.serialization.ItemSerializer;
import com.zentelio.lite.cocovaults4.internal.serialization.SerializerFactory;
import com.zentelio.lite.cocovaults4.internal.storage.StorageAdapter;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Implementación de StorageAdapter usando archivos YAML
 */
public class YamlStorageAdapter implements StorageAdapter {
    private final Plugin plugin;
    private final LogManager logManager;
    private final YamlFile config;
    private final SerializerFactory serializerFactory;
    /**
     * Set only by initialize once the configured route has been read; it stays null until that
     * future has run.
     */
    private File storageFolder;

    public YamlStorageAdapter(Plugin plugin, LogManager logManager, YamlFile config, SerializerFactory serializerFactory) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.config = config;
        this.serializerFactory = serializerFactory;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return CompletableFuture.runAsync(() -> {
            // Uses the same setting and default as the JSON adapter, so both share a folder, and
            // only the extension separates their files.
            String route = config.getString("Plugin-Settings.JSONYAML-Route", "storage/");
            storageFolder = new File(plugin.getDataFolder(), route);

            // An existing folder is reused; only a failed mkdirs on a missing folder fails the
            // future.
            if (!storageFolder.exists()) {
                if (storageFolder.mkdirs()) {
                    logManager.debug("YAML storage folder created: " + storageFolder.getAbsolutePath());
                } else {
                    throw new RuntimeException("Could not create YAML storage folder");
                }
            }
            logManager.debug("YAML Storage initialized at: " + storageFolder.getAbsolutePath());
        });
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        // No resources are held open, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<VaultData> loadVault(VaultIdentifier identifier, int size) {
        return CompletableFuture.supplyAsync(() -> {
            File playerFolder = new File(storageFolder, identifier.getPlayerUUID().toString());
            // For a player UUID u and vault id 3, this resolves to <route>/u/vault_3.yml.
            File vaultFile = new File(playerFolder, "vault_" + identifier.getVaultId() + ".yml");

            // A missing file yields a fresh empty vault of the requested size; nothing is written
            // here.
            if (!vaultFile.exists()) {
                logManager.debug("Vault does not exist, creating new: " + identifier);
                return new VaultData(identifier, size);
            }

            try {
                YamlFile yaml = new YamlFile(vaultFile);
                yaml.load();

                // A missing size key falls back to the requested size instead of failing; when
                // present, the stored size wins.
                int savedSize = yaml.getInt("size", size);
                // A missing data key gives an empty string, which is handed to the deserializer as
                // is.
                String serializedData = yaml.getString("data", "");

                ItemSerializer serializer = serializerFactory.getSerializer();
                ItemStack[] contents = serializer.deserialize(serializedData);
                // A custom_name that is present but not a string, such as a number or a section,
                // is read as no name; a missing key also gives null.
                String customName = (yaml.contains("custom_name") && !yaml.isString("custom_name")) ? null : yaml.getString("custom_name", null);
                ItemStack customIcon = null;

                // Only a non-empty string is decoded as an icon; the stored form is a one-element
                // item array, and index 0 is taken.
                if (yaml.contains("custom_icon") && yaml.isString("custom_icon")) {
                    String iconData = yaml.getString("custom_icon");
                    if (iconData != null && !iconData.isEmpty()) {
                        ItemStack[] iconArray = serializer.deserialize(iconData);
                        if (iconArray != null && iconArray.length > 0) {
                            customIcon = iconArray[0];
                        }
                    }
                }

                logManager.debug("Vault loaded: " + identifier);
                return new VaultData(identifier, contents, savedSize, customName, customIcon);

            } catch (Exception e) {
                logManager.error("Error reading vault " + identifier + ": " + e.getMessage());
                e.printStackTrace();
                // Rethrown so no empty vault is returned in place of a file that could not be
                // read.
                throw new RuntimeException("Could not read vault " + identifier, e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVault(VaultData vault) {
        return CompletableFuture.runAsync(() -> {
            File playerFolder = new File(storageFolder, vault.getIdentifier().getPlayerUUID().toString());
            if (!playerFolder.exists()) {
                // Player folders are created on the first save for that player.
                playerFolder.mkdirs();
            }

            File vaultFile = new File(playerFolder, "vault_" + vault.getIdentifier().getVaultId() + ".yml");

            try {
                ItemSerializer serializer = serializerFactory.getSerializer();
                String serializedData = serializer.serialize(vault.getContents());

                // The existing file is never loaded here, so the save replaces its whole content
                // with only the keys set below.
                YamlFile yaml = new YamlFile(vaultFile);
                yaml.set("player_uuid", vault.getIdentifier().getPlayerUUID().toString());
                yaml.set("vault_id", vault.getIdentifier().getVaultId());
                yaml.set("size", vault.getSize());
                yaml.set("data", serializedData);
                // Epoch milliseconds; loadVault does not read this key back.
                yaml.set("last_modified", System.currentTimeMillis());

                if (vault.hasCustomName()) {
                    yaml.set("custom_name", vault.getCustomName());
                } else {
                    // With no name, the key holds no string value, and loadVault reads that as a
                    // null name.
                    yaml.set("custom_name", null);
                }

                if (vault.hasCustomIcon()) {
                    // Wrapped in an array so the contents serializer can encode the icon;
                    // loadVault takes index 0.
                    ItemStack[] iconArray = {vault.getCustomIcon()};
                    String iconData = serializer.serialize(iconArray);
                    yaml.set("custom_icon", iconData);
                } else {
                    yaml.set("custom_icon", null);
                }

                // Reached only after every value has been serialized, so a serializer error leaves
                // the old file as it was.
                yaml.save();
                logManager.debug("Vault saved: " + vault.getIdentifier());

            } catch (Exception e) {
                logManager.error("Error saving vault " + vault.getIdentifier() + ": " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Could not save vault " + vault.getIdentifier(), e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVaultsBatch(List<VaultData> vaults) {
        return CompletableFuture.runAsync(() -> {
            RuntimeException failure = null;
            for (VaultData vault : vaults) {
                // Sequential and blocking per vault; an error does not interrupt the batch, which
                // fails once all were tried.
                try {
                    // join rethrows a failed save as a CompletionException, which is a
                    // RuntimeException and is caught below.
                    saveVault(vault).join();
                } catch (RuntimeException e) {
                    // Only the last failure is kept; saveVault has already logged each one.
                    failure = e;
                }
            }
            // With an empty list, the loop does nothing and the batch completes normally.
            if (failure != null) throw failure;
            logManager.debug("Batch of " + vaults.size() + " vaults saved.");
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(VaultIdentifier identifier) {
        return CompletableFuture.runAsync(() -> {
            File playerFolder = new File(storageFolder, identifier.getPlayerUUID().toString());
            File vaultFile = new File(playerFolder, "vault_" + identifier.getVaultId() + ".yml");

            // A missing file counts as already deleted, and a failed delete is only logged, so the
            // future still completes normally.
            if (vaultFile.exists()) {
                if (vaultFile.delete()) {
                    logManager.debug("Vault deleted: " + identifier);
                } else {
                    logManager.error("Could not delete vault: " + identifier);
                }
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> vaultExists(VaultIdentifier identifier) {
        return CompletableFuture.supplyAsync(() -> {
            File playerFolder = new File(storageFolder, identifier.getPlayerUUID().toString());
            File vaultFile = new File(playerFolder, "vault_" + identifier.getVaultId() + ".yml");
            // Checks only that the file is present, not that it loads.
            return vaultFile.exists();
        });
    }

    @Override
    public CompletableFuture<List<Integer>> getPlayerVaults(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            List<Integer> vaults = new ArrayList<>();
            File playerFolder = new File(storageFolder, playerUUID.toString());

            if (playerFolder.exists() && playerFolder.isDirectory()) {
                File[] files = playerFolder.listFiles((dir, name) -> name.startsWith("vault_") && name.endsWith(".yml"));
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // For vault_7.yml, which has length 11, substring(6, 7) strips the
                        // six-character prefix and the four-character suffix, leaving 7.
                        String vaultIdStr = fileName.substring(6, fileName.length() - 4);
                        try {
                            // Matching names with no integer, such as vault_.yml, are skipped.
                            int vaultId = Integer.parseInt(vaultIdStr);
                            vaults.add(vaultId);
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            // Order follows listFiles, which is unsorted; a missing folder gives an empty list.
            return vaults;
        });
    }

    @Override
    public String getType() {
        return "YAML";
    }
}
