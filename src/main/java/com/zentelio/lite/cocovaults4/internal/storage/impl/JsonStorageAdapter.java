/*
 * Stores each vault as a pretty-printed JSON file inside a per-player folder named by the player
 * UUID, with the file name built from the vault id. initialize must complete before any other
 * call, because it sets storageFolder, from which every path is resolved. Each operation runs on
 * the default async executor and returns a future. Contents and the optional icon pass through the
 * factory's serializer as strings. Load and save errors are logged and then rethrown, so the
 * returned future completes exceptionally.
 */
package com.zentelio.lite.cocovaults4.internal.storage.impl;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.serialization.ItemSerializer;
import com.zentelio.lite.cocovaults4.internal.serialization.SerializerFactory;
import com.zentelio.lite.cocovaults4.internal.storage.StorageAdapter;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.lite.cocovaults4.utils.FileUtils;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Implementación de StorageAdapter usando archivos JSON
 */
public class JsonStorageAdapter implements StorageAdapter {
    private final Plugin plugin;
    private final LogManager logManager;
    private final YamlFile config;
    private final SerializerFactory serializerFactory;
    private final Gson gson;
    /**
     * Not final because it depends on the route read in initialize; it stays null until that
     * future has run.
     */
    private File storageFolder;

    public JsonStorageAdapter(Plugin plugin, LogManager logManager, YamlFile config, SerializerFactory serializerFactory) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.config = config;
        this.serializerFactory = serializerFactory;
        // Pretty printing changes only the whitespace of written files; loadVault parses either
        // layout.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return CompletableFuture.runAsync(() -> {
            // With the default route storage/, vaults land in a storage folder inside the plugin's
            // data folder. The YAML adapter reads the same setting, and files are told apart by
            // extension.
            String route = config.getString("Plugin-Settings.JSONYAML-Route", "storage/");
            storageFolder = new File(plugin.getDataFolder(), route);

            // An existing folder is reused as is; only a failed mkdirs on a missing folder fails
            // the future.
            if (!storageFolder.exists()) {
                if (storageFolder.mkdirs()) {
                    logManager.debug("JSON storage folder created: " + storageFolder.getAbsolutePath());
                } else {
                    throw new RuntimeException("Could not create JSON storage folder");
                }
            }
            logManager.debug("JSON Storage initialized at: " + storageFolder.getAbsolutePath());
        });
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        // The adapter holds no open resources, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<VaultData> loadVault(VaultIdentifier identifier, int size) {
        return CompletableFuture.supplyAsync(() -> {
            // For a player UUID u and vault id 3, this resolves to <route>/u/vault_3.json.
            File playerFolder = new File(storageFolder, identifier.getPlayerUUID().toString());
            File vaultFile = new File(playerFolder, "vault_" + identifier.getVaultId() + ".json");

            // A missing file is not an error: a fresh empty vault of the requested size is
            // returned, and nothing is written here.
            if (!vaultFile.exists()) {
                logManager.debug("Vault does not exist, creating new: " + identifier);
                return new VaultData(identifier, size);
            }

            try (FileReader reader = new FileReader(vaultFile)) {
                JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                // size and data are required; if either key is absent, get returns null and the
                // resulting exception is caught below. The stored size takes precedence over the
                // size argument.
                int savedSize = json.get("size").getAsInt();
                String serializedData = json.get("data").getAsString();

                ItemSerializer serializer = serializerFactory.getSerializer();
                ItemStack[] contents = serializer.deserialize(serializedData);

                // custom_name may be missing or a JSON null, as saveVault writes it when the vault
                // has no name; both give a null name.
                String customName = json.has("custom_name") && !json.get("custom_name").isJsonNull()
                    ? json.get("custom_name").getAsString() : null;
                ItemStack customIcon = null;

                // The icon is stored as a one-element item array in the same serialized form as
                // the contents. Only index 0 is used, and a null or empty result leaves no icon.
                if (json.has("custom_icon") && !json.get("custom_icon").isJsonNull()) {
                    String iconData = json.get("custom_icon").getAsString();
                    ItemStack[] iconArray = serializer.deserialize(iconData);
                    if (iconArray != null && iconArray.length > 0) {
                        customIcon = iconArray[0];
                    }
                }

                logManager.debug("Vault loaded: " + identifier);
                return new VaultData(identifier, contents, savedSize, customName, customIcon);

            } catch (Exception e) {
                logManager.error("Error reading vault " + identifier + ": " + e.getMessage());
                e.printStackTrace();
                // Fails the load, so no empty vault is handed out to be saved over the unreadable
                // file.
                throw new RuntimeException("Could not read vault " + identifier, e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVault(VaultData vault) {
        return CompletableFuture.runAsync(() -> {
            // Player folders are created on the first save for that player.
            File playerFolder = new File(storageFolder, vault.getIdentifier().getPlayerUUID().toString());
            if (!playerFolder.exists()) {
                playerFolder.mkdirs();
            }

            File vaultFile = new File(playerFolder, "vault_" + vault.getIdentifier().getVaultId() + ".json");

            try {
                ItemSerializer serializer = serializerFactory.getSerializer();
                String serializedData = serializer.serialize(vault.getContents());

                JsonObject json = new JsonObject();
                json.addProperty("player_uuid", vault.getIdentifier().getPlayerUUID().toString());
                json.addProperty("vault_id", vault.getIdentifier().getVaultId());
                json.addProperty("size", vault.getSize());
                json.addProperty("data", serializedData);
                // Epoch milliseconds; loadVault does not read this key back.
                json.addProperty("last_modified", System.currentTimeMillis());

                if (vault.hasCustomName()) {
                    json.addProperty("custom_name", vault.getCustomName());
                } else {
                    json.add("custom_name", null);
                }

                if (vault.hasCustomIcon()) {
                    // The icon is wrapped in an array so the contents serializer can encode it;
                    // loadVault takes index 0.
                    ItemStack[] iconArray = {vault.getCustomIcon()};
                    String iconData = serializer.serialize(iconArray);
                    json.addProperty("custom_icon", iconData);
                } else {
                    json.add("custom_icon", null);
                }

                // Reached only after every field has been serialized, so a serializer error leaves
                // the existing file as it was.
                FileUtils.writeAtomic(vaultFile, gson.toJson(json));
                logManager.debug("Vault saved: " + vault.getIdentifier());

            } catch (Exception e) {
                logManager.error("Error saving vault " + vault.getIdentifier() + ": " + e.getMessage());
                e.printStackTrace();
                // Rethrown so the future completes exceptionally instead of reporting success.
                throw new RuntimeException("Could not save vault " + vault.getIdentifier(), e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVaultsBatch(List<VaultData> vaults) {
        return CompletableFuture.runAsync(() -> {
            RuntimeException failure = null;
            for (VaultData vault : vaults) {
                // Saves run one at a time in order; one failure does not stop the rest, and the
                // batch fails once all were tried.
                try {
                    // join blocks this batch task until the single save ends and rethrows its
                    // failure as a CompletionException, which is a RuntimeException.
                    saveVault(vault).join();
                } catch (RuntimeException e) {
                    // Only the last failure is kept; saveVault has already logged each one.
                    failure = e;
                }
            }
            // If the first and third of three vaults fail, the batch fails with the third's
            // exception. An empty list completes normally.
            if (failure != null) throw failure;
            logManager.debug("Batch of " + vaults.size() + " vaults saved.");
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(VaultIdentifier identifier) {
        return CompletableFuture.runAsync(() -> {
            File playerFolder = new File(storageFolder, identifier.getPlayerUUID().toString());
            File vaultFile = new File(playerFolder, "vault_" + identifier.getVaultId() + ".json");

            // A missing file counts as already deleted, and a failed delete is only logged, so the
            // future completes normally in both cases.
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
            File vaultFile = new File(playerFolder, "vault_" + identifier.getVaultId() + ".json");
            return vaultFile.exists();
        });
    }

    @Override
    public CompletableFuture<List<Integer>> getPlayerVaults(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            List<Integer> vaults = new ArrayList<>();
            File playerFolder = new File(storageFolder, playerUUID.toString());

            if (playerFolder.exists() && playerFolder.isDirectory()) {
                File[] files = playerFolder.listFiles((dir, name) -> name.startsWith("vault_") && name.endsWith(".json"));
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // For vault_12.json, which has length 13, substring(6, 8) strips the
                        // six-character prefix and the five-character suffix, leaving 12.
                        String vaultIdStr = fileName.substring(6, fileName.length() - 5);
                        try {
                            // Matching names with no integer, such as vault_.json or
                            // vault_old.json, are skipped.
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
        return "JSON";
    }
}
