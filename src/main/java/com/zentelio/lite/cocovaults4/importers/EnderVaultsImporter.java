/*
 * Imports vaults from a running EnderVaults plugin by calling its storage through method handles
 * and reflection. isAvailable only checks that the plugin is registered and that its three API
 * classes load. runImport then fetches the plugin's DataStorage and collects player UUIDs. For
 * each UUID it loads the vault list and saves every non-empty inventory under an index taken from
 * the vault's order metadata. UUIDs come from the first source that yields any: no-argument
 * methods on the storage object, then Bukkit's offline players, then folder names under
 * EnderVaults/data.
 */
package com.zentelio.lite.cocovaults4.importers;

import com.zentelio.lite.cocovaults4.Main;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class EnderVaultsImporter extends BaseImporter {

    public EnderVaultsImporter(Main plugin) {
        super(plugin);
    }

    /**
     * Only class presence is checked here; method signatures are resolved in runImport, where a
     * mismatch throws from findVirtual.
     */
    @Override
    public boolean isAvailable() {
        Plugin enderVaultsPlugin = Bukkit.getPluginManager().getPlugin("EnderVaults");
        if (enderVaultsPlugin == null) return false;

        try {
            Class.forName("com.github.dig.endervaults.api.EnderVaultsPlugin");
            Class.forName("com.github.dig.endervaults.api.storage.DataStorage");
            Class.forName("com.github.dig.endervaults.bukkit.vault.BukkitVault");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void runImport() throws Exception {
        Plugin enderVaultsPlugin = Bukkit.getPluginManager().getPlugin("EnderVaults");
        if (enderVaultsPlugin == null) throw new Exception("EnderVaults plugin not found");

        logManager.info("Starting EnderVaults data import...");

        closeAllVaults().join();

        // Reflection (no API dependency at compile-time)
        Class<?> pluginClass = Class.forName("com.github.dig.endervaults.api.EnderVaultsPlugin");
        Class<?> dataStorageClass = Class.forName("com.github.dig.endervaults.api.storage.DataStorage");
        Class<?> bukkitVaultClass = Class.forName("com.github.dig.endervaults.bukkit.vault.BukkitVault");

        // publicLookup finds only public methods of public classes, so findVirtual throws,
        // aborting the whole import, if the EnderVaults signatures differ from those requested.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();

        MethodHandle getDataStorage = lookup.findVirtual(pluginClass, "getDataStorage",
                MethodType.methodType(dataStorageClass));
        final Object dataStorage;
        try {
            // This Exception is caught by the Throwable handler below and rewrapped, so any
            // failure in this block surfaces as the Failed to get message with the original as
            // cause.
            if (!pluginClass.isAssignableFrom(enderVaultsPlugin.getClass())) {
                throw new Exception("EnderVaults plugin not of expected type");
            }
            dataStorage = getDataStorage.invoke(enderVaultsPlugin);
        } catch (Throwable t) {
            throw new Exception("Failed to get EnderVaults data storage", t);
        }

        // load takes a player UUID and returns a List; getInventory and getMetadata are later
        // invoked on each element, which must therefore be a BukkitVault.
        MethodHandle load = lookup.findVirtual(dataStorageClass, "load",
                MethodType.methodType(List.class, UUID.class));
        MethodHandle getInventory = lookup.findVirtual(bukkitVaultClass, "getInventory",
                MethodType.methodType(Inventory.class));
        MethodHandle getMetadata = lookup.findVirtual(bukkitVaultClass, "getMetadata",
                MethodType.methodType(Map.class));

        // LinkedHashSet drops duplicate UUIDs and keeps discovery order, which the progress log
        // follows. Each fallback runs only when all earlier sources found nothing, so the
        // offline-player list can include players with no vaults, who get the No vaults found
        // warning.
        Set<UUID> uuids = new LinkedHashSet<>();
        // 1) Storage API enumeration
        uuids.addAll(discoverPlayerUUIDsFromDataStorage(dataStorage));
        // 2) Fallback: offline players
        if (uuids.isEmpty()) uuids.addAll(discoverFromOfflinePlayers());
        // 3) Fallback: flatfile scan
        if (uuids.isEmpty()) uuids.addAll(discoverFromFlatfile());

        if (uuids.isEmpty()) {
            throw new Exception("Could not discover any player UUIDs from EnderVaults");
        }

        int processed = 0;
        
        for (UUID playerUUID : uuids) {
            processed++;
            logManager.info("[" + processed + "/" + uuids.size() + "] Processing vaults for player " + playerUUID);

            List<Object> vaultList;
            try {
                // Unchecked cast of the returned List; a failing load counts one failure for the
                // player and moves on to the next.
                vaultList = (List<Object>) load.invoke(dataStorage, playerUUID);
            } catch (Throwable t) {
                logManager.error("Failed to load vaults for player " + playerUUID + ": " + t.getMessage());
                failedDeserializations++;
                continue;
            }
            if (vaultList == null || vaultList.isEmpty()) {
                logManager.warning("No vaults found for player " + playerUUID);
                continue;
            }

            boolean playerProcessed = false;
            for (Object vault : vaultList) {
                try {
                    Inventory inventory = (Inventory) getInventory.invoke(vault);
                    Map<String, Object> metadata = (Map<String, Object>) getMetadata.invoke(vault);

                    // Determine vault index
                    Integer order = (Integer) metadata.get("order");
                    // order is 1-based, so order 3 becomes index 2; a missing order, 0 or a
                    // negative value all resolve to index 0. A non-Integer order or null metadata
                    // throws, and the catch below counts a failed vault.
                    int vaultIndex = order != null ? order - 1 : 0;
                    if (vaultIndex < 0) vaultIndex = 0;

                    ItemStack[] contents = inventory != null ? inventory.getContents() : null;
                    // Null inventories and empty arrays are skipped without counting a failure;
                    // the contents go to save with the null slots that getContents returns.
                    if (contents != null && contents.length > 0 && save(playerUUID, vaultIndex, contents)) {
                        convertedVaults++;
                        playerProcessed = true;

                        logManager.info("✓ Successfully imported vault " + (vaultIndex + 1) + " for player " + playerUUID);
                    }
                } catch (Throwable t) {
                    logManager.error("Failed to process vault for player " + playerUUID + ": " + t.getMessage());
                    failedDeserializations++;
                }
            }

            // A player counts once if at least one vault was saved.
            if (playerProcessed) convertedPlayers++;
        }

        logManager.info("Processed " + convertedVaults + " vaults for " + convertedPlayers + " players");
        invalidateCachesAndReload();
    }

    @Override
    public String getPluginName() {
        return "EnderVaults";
    }

    // ----------------------------
    // UUID Discovery
    // ----------------------------

    @SuppressWarnings("unchecked")
    private Set<UUID> discoverPlayerUUIDsFromDataStorage(Object dataStorage) {
        // First pass: public no-argument methods with a listed name, visited in the unspecified
        // order getMethods returns; the first one that yields any UUID wins and ends the search.
        Set<UUID> out = new LinkedHashSet<>();
        if (dataStorage == null) return out;

        // Candidate method names for player enumeration
        List<String> preferredNames = Arrays.asList(
                "listPlayers", "getPlayers", "getAllPlayers", "players",
                "keys", "keySet", "uuids", "getUuids",
                "getKnownUsers", "list", "all"
        );

        for (Method m : dataStorage.getClass().getMethods()) {
            if (m.getParameterCount() != 0) continue;
            if (!preferredNames.contains(m.getName())) continue;

            collectUuidFromMethod(dataStorage, m, out);
            if (!out.isEmpty()) {
                logManager.info("Found player enumeration on EnderVaults storage: " + m.getName());
                return out;
            }
        }

        // If no obvious method matched, try anything returning Map/Collection/Iterable/array
        for (Method m : dataStorage.getClass().getMethods()) {
            // Second pass: every no-argument method returning a Map, Collection, Iterable or array
            // is actually invoked, and all results are merged into out.
            if (m.getParameterCount() != 0) continue;
            Class<?> rt = m.getReturnType();
            // Map is tested separately because it implements neither Collection nor Iterable.
            if (!Map.class.isAssignableFrom(rt) && !Collection.class.isAssignableFrom(rt)
                    && !Iterable.class.isAssignableFrom(rt) && !rt.isArray()) continue;

            collectUuidFromMethod(dataStorage, m, out);
        }

        if (out.isEmpty()) {
            logManager.warning("No player enumeration method found on EnderVaults DataStorage (will use fallbacks)");
        }
        return out;
    }

    /**
     * Map results contribute only their keys, while Iterables and object arrays contribute each
     * element. Any exception is swallowed, including the ClassCastException from a primitive
     * array, and UUIDs added before it stay in out.
     */
    @SuppressWarnings("unchecked")
    private void collectUuidFromMethod(Object target, Method m, Set<UUID> out) {
        try {
            Object result = m.invoke(target);
            if (result == null) return;

            if (result instanceof Map) {
                for (Object k : ((Map<Object, Object>) result).keySet()) {
                    addUuidCandidate(k, out);
                }
            } else if (result instanceof Iterable) {
                for (Object o : (Iterable<?>) result) {
                    addUuidCandidate(o, out);
                }
            } else if (result.getClass().isArray()) {
                for (Object o : (Object[]) result) {
                    addUuidCandidate(o, out);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Accepts a UUID, a string in UUID form, or any object whose public no-argument getUniqueId
     * returns a UUID, such as an OfflinePlayer; anything else is ignored.
     */
    private void addUuidCandidate(Object o, Set<UUID> out) {
        if (o == null) return;

        if (o instanceof UUID) {
            out.add((UUID) o);
            return;
        }

        if (o instanceof String) {
            try { out.add(UUID.fromString((String) o)); } catch (IllegalArgumentException ignored) {}
            return;
        }

        // Any object exposing getUniqueId()
        try {
            Method m = o.getClass().getMethod("getUniqueId");
            Object v = m.invoke(o);
            if (v instanceof UUID) out.add((UUID) v);
        } catch (Throwable ignored) {}
    }

    private Set<UUID> discoverFromOfflinePlayers() {
        Set<UUID> out = new LinkedHashSet<>();
        // Covers every player the server has stored, not only those known to EnderVaults.
        for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
            if (op != null && op.getUniqueId() != null) out.add(op.getUniqueId());
        }
        if (!out.isEmpty()) logManager.info("Discovered " + out.size() + " UUIDs from OfflinePlayers");
        return out;
    }

    private Set<UUID> discoverFromFlatfile() {
        Set<UUID> out = new LinkedHashSet<>();

        // Flatfile layout: .../plugins/EnderVaults/data/<uuid>/...
        Path dataPath = plugin.getDataFolder().toPath()
                .getParent()
                .resolve("EnderVaults")
                .resolve("data");

        // The path is a sibling of this plugin's data folder; only subfolders whose names parse as
        // UUIDs are collected, and plain files are ignored.
        if (!Files.isDirectory(dataPath)) return out;

        try (Stream<Path> s = Files.list(dataPath)) {
            s.forEach(p -> {
                if (Files.isDirectory(p)) {
                    String name = p.getFileName().toString();
                    try { out.add(UUID.fromString(name)); } catch (IllegalArgumentException ignored) {}
                }
            });
        } catch (IOException e) {
            // A listing error keeps whatever UUIDs were already collected.
            logManager.warning("Failed to scan EnderVaults flatfile data: " + e.getMessage());
        }

        if (!out.isEmpty()) logManager.info("Discovered " + out.size() + " UUIDs from EnderVaults/data");
        return out;
    }

}
