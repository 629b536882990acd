/*
 * Coordinates vault persistence by putting a VaultCache in front of a StorageAdapter chosen from
 * the configured storage mode. Reads go to the cache first and fall back to the adapter. Writes
 * mark cache entries dirty until the adapter confirms them. Two asynchronous Bukkit timers
 * periodically batch-save dirty vaults and evict expired cache entries. initialize must run before
 * any vault call, because the adapter field stays null until then. reload and shutdown cancel the
 * timers, flush pending work through the current adapter, clear the cache and then shut that
 * adapter down, so no timer writes through an adapter that has stopped.
 */
package com.zentelio.lite.cocovaults4.internal.storage;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.serialization.SerializerFactory;
import com.zentelio.lite.cocovaults4.internal.storage.cache.VaultCache;
import com.zentelio.lite.cocovaults4.internal.storage.impl.JsonStorageAdapter;
import com.zentelio.lite.cocovaults4.internal.storage.impl.YamlStorageAdapter;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.lite.cocovaults4.internal.vault.VaultInventoryHolder;
import com.zentelio.lite.cocovaults4.listeners.VaultInventoryListener;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class StorageManager {

    private final Plugin plugin;
    private final LogManager logManager;
    /**
     * Not final because reload replaces it; the timers read their intervals from whichever config
     * is current when they are started.
     */
    private YamlFile config;
    private final SerializerFactory serializerFactory;

    private final VaultCache cache;
    private StorageAdapter adapter;

    private BukkitTask autoSaveTask;
    private BukkitTask cacheEvictionTask;

    /**
     * Holds the mode string exactly as read from config; reload compares against it ignoring case.
     */
    private String currentStorageMode;

    private String serverName;

    private VaultInventoryListener vaultInventoryListener;

    public StorageManager(Plugin plugin, LogManager logManager, YamlFile config, SerializerFactory serializerFactory) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.config = config;
        this.serializerFactory = serializerFactory;

        // The TTL is in seconds and defaults to 1800, which is 30 minutes.
        long ttlSeconds = config.getLong("Plugin-Settings.Cache-Settings.TTL-Seconds", 1800);
        this.cache = new VaultCache(logManager, ttlSeconds);

        this.serverName = config.getString("server-name", "default");
        // Only the literal "default" triggers the generated name; for example, host "mc1" on port
        // 25565 becomes "mc1_25565".
        if (serverName.equals("default")) {
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                this.serverName = localHost.getHostName() + "_" + plugin.getServer().getPort();
            } catch (Exception e) {
                // If host lookup fails, a millisecond timestamp still gives a name that differs
                // between startups.
                this.serverName = "server_" + System.currentTimeMillis();
            }
        }
    }

    /**
     * Optional; when unset, shutdown skips flushing debounced saves and flushPendingPlayerSaves
     * completes immediately.
     */
    public void setVaultInventoryListener(VaultInventoryListener listener) {
        this.vaultInventoryListener = listener;
    }

    public CompletableFuture<Void> initialize() {
        String storageMode = config.getString("Plugin-Settings.Storage-Mode", "JSON");
        logManager.info("Initializing storage system: " + storageMode);

        // A mode that createAdapter does not recognize yields null, and a failed future is
        // returned without starting any timer.
        adapter = createAdapter(storageMode, config);
        if (adapter == null) {
            logManager.error("Unknown storage type: " + storageMode);
            CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalArgumentException("Unknown storage type: " + storageMode));
            return future;
        }

        currentStorageMode = storageMode;

        // The timers start before adapter initialization completes, but their first run is one
        // full interval later.
        startAutoSaveTask();

        startCacheEvictionTask();

        return adapter.initialize().thenRun(() -> {
            logManager.success("Storage system initialized: " + adapter.getType());
        });
    }

    public CompletableFuture<Void> reload(YamlFile newConfig) {
        this.config = newConfig;
        String newStorageMode = config.getString("Plugin-Settings.Storage-Mode", "JSON");

        logManager.info("Reloading storage system...");

        // An unchanged mode only swaps the config reference; the running adapter keeps the config
        // it was built with, and the timers keep their old intervals.
        if (newStorageMode.equalsIgnoreCase(currentStorageMode)) {
            logManager.info("Storage mode unchanged: " + currentStorageMode);
            return CompletableFuture.completedFuture(null);
        }

        logManager.warning("Detected storage change: " + currentStorageMode + " -> " + newStorageMode);
        logManager.warning("Saving all vaults before switching...");

        // Dirty vaults are written through the old adapter first; if that batch fails, the later
        // stages are skipped and the old adapter and timers stay in place.
        return saveDirtyVaults()
                .thenCompose(v -> {
                    logManager.info("Shutting down previous storage: " + currentStorageMode);

                    if (autoSaveTask != null) {
                        autoSaveTask.cancel();
                    }
                    if (cacheEvictionTask != null) {
                        cacheEvictionTask.cancel();
                    }

                    // Timers are cancelled before the adapter stops, so no auto-save fires against
                    // a stopped backend.
                    return adapter.shutdown();
                })
                .thenCompose(v -> {
                    // Clearing after the save means vaults are read again from the new backend
                    // rather than served from the old one.
                    cache.clear();
                    logManager.success("Previous storage shut down successfully.");

                    StorageAdapter newAdapter = createAdapter(newStorageMode, config);
                    if (newAdapter == null) {
                        logManager.error("Unknown storage type: " + newStorageMode);
                        logManager.error("Reverting to previous storage: " + currentStorageMode);

                        // Rebuilds the previous mode's adapter from the new config, because the
                        // old instance was already shut down.
                        adapter = createAdapter(currentStorageMode, config);
                        startAutoSaveTask();
                        startCacheEvictionTask();
                        return adapter.initialize();
                    }

                    this.adapter = newAdapter;
                    this.currentStorageMode = newStorageMode;

                    startAutoSaveTask();
                    startCacheEvictionTask();

                    return adapter.initialize();
                })
                .thenRun(() -> {
                    // Runs after either branch, so on a revert it reports the restored adapter's
                    // type.
                    logManager.success("Storage system switched to: " + adapter.getType());
                });
    }

    public StorageAdapter createAdapter(String storageMode, YamlFile config) {
        // Matching is case-insensitive, so "JSON", "Json" and "json" all select the JSON adapter.
        switch (storageMode.toLowerCase()) {
            case "json":
                return new JsonStorageAdapter(plugin, logManager, config, serializerFactory);
            case "yaml":
                return new YamlStorageAdapter(plugin, logManager, config, serializerFactory);
            default:
                return null;
        }
    }

    public CompletableFuture<Void> shutdown() {
        logManager.info("Shutting down storage system...");

        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }

        if (cacheEvictionTask != null) {
            cacheEvictionTask.cancel();
        }

        // Debounced saves from the listener are flushed first so their changes reach the cache
        // before the final save.
        if (vaultInventoryListener != null) {
            logManager.warning("Flushing pending debounced saves before shutdown...");
            try {
                vaultInventoryListener.flushPendingSaves();
            } catch (Exception e) {
                logManager.error("Error flushing pending saves: " + e.getMessage());
                e.printStackTrace();
            }
        }

        int closedCount = 0;
        // Closing open vault inventories lets any close handling record the latest contents before
        // the cache is saved.
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                if (player.getOpenInventory() != null) {
                    Inventory topInv = player.getOpenInventory().getTopInventory();
                    if (topInv != null && topInv.getHolder() instanceof VaultInventoryHolder) {
                        player.closeInventory();
                        closedCount++;
                        logManager.debug("Force closed vault for " + player.getName() + " during shutdown");
                    }
                }
            } catch (Exception e) {
            }
        }

        if (closedCount > 0) {
            logManager.info("Force closed " + closedCount + " open vaults during shutdown");
        }

        // Saves every cached vault, not only dirty ones, as a last guarantee before the cache is
        // cleared.
        return saveAllCachedVaults()
                .thenCompose(v -> {
                    cache.clear();

                    if (adapter != null) {
                        return adapter.shutdown();
                    }
                    return CompletableFuture.completedFuture(null);
                })
                .thenRun(() -> {
                    logManager.success("Storage system shut down successfully.");
                });
    }

    /**
     * On a cache hit the size argument is ignored and the cached vault is returned as is.
     */
    public CompletableFuture<VaultData> getVault(VaultIdentifier identifier, int size) {
        VaultData cached = cache.get(identifier);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        return adapter.loadVault(identifier, size).thenApply(vault -> {
            // A null result is not cached, so the next request for that identifier goes to the
            // adapter again.
            if (vault != null) {
                cache.put(identifier, vault);
            }
            return vault;
        });
    }

    public CompletableFuture<Void> saveVault(VaultData vault) {
        // Emptiness and item count are captured before the asynchronous write, so both log lines
        // show the state at call time.
        boolean isEmpty = vault.isEmpty();
        int itemCount = vault.getItemCount();

        logManager.debug("Saving vault: " + vault.getIdentifier() +
                " | Empty: " + isEmpty +
                " | Items: " + itemCount +
                " | Dirty: " + vault.isDirty());

        // Marked dirty before writing; markClean runs only on success, so a failed write stays
        // dirty and the auto-save retries it.
        cache.markDirty(vault.getIdentifier());

        return adapter.saveVault(vault).thenRun(() -> {
            cache.markClean(vault.getIdentifier());
            logManager.debug("✓ Vault saved to storage: " + vault.getIdentifier() +
                    " | Empty: " + isEmpty +
                    " | Items: " + itemCount);
        });
    }

    public CompletableFuture<Void> deleteVault(VaultIdentifier identifier) {
        // The cache entry is dropped first so a later getVault reloads from the adapter instead of
        // serving the deleted vault.
        cache.invalidate(identifier);
        return adapter.deleteVault(identifier).thenRun(() -> {
            logManager.debug("Vault deleted: " + identifier);
        });
    }

    public CompletableFuture<Void> flushPlayerVaults(UUID playerUUID) {
        List<VaultData> vaultsToSave = cache.getDirtyVaults();
        // Keeps only this player's dirty vaults; for example, five dirty vaults of which two
        // belong to the player leaves a batch of two.
        vaultsToSave.removeIf(vault -> !vault.getIdentifier().getPlayerUUID().equals(playerUUID));

        if (vaultsToSave.isEmpty()) {
            // The player's cache entries are evicted even when nothing needed saving.
            cache.invalidatePlayer(playerUUID);
            return CompletableFuture.completedFuture(null);
        }

        // If the batch fails, neither markClean nor the eviction runs, so the vaults remain cached
        // and dirty for a later save.
        return adapter.saveVaultsBatch(vaultsToSave).thenRun(() -> {
            for (VaultData vault : vaultsToSave) {
                cache.markClean(vault.getIdentifier());
            }
            cache.invalidatePlayer(playerUUID);
            logManager.debug("Player's vaults flushed: " + playerUUID + " (" + vaultsToSave.size() + " vaults)");
        });
    }

    public CompletableFuture<Void> flushPendingPlayerSaves(UUID playerUUID) {
        if (vaultInventoryListener == null) {
            return CompletableFuture.completedFuture(null);
        }
        return vaultInventoryListener.flushPendingPlayerSaves(playerUUID);
    }

    /**
     * Errors are not handled here; callers decide, with the auto-save logging them and reload
     * aborting the switch.
     */
    private CompletableFuture<Void> saveDirtyVaults() {
        List<VaultData> dirtyVaults = cache.getDirtyVaults();

        if (dirtyVaults.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        logManager.debug("Saving " + dirtyVaults.size() + " dirty vaults...");

        return adapter.saveVaultsBatch(dirtyVaults).thenRun(() -> {
            for (VaultData vault : dirtyVaults) {
                cache.markClean(vault.getIdentifier());
            }
            logManager.debug("Dirty vaults saved: " + dirtyVaults.size());
        });
    }

    private CompletableFuture<Void> saveAllCachedVaults() {
        List<VaultData> allVaults = cache.getAllVaults();

        if (allVaults.isEmpty()) {
            logManager.debug("No vaults in cache to save during shutdown");
            return CompletableFuture.completedFuture(null);
        }

        logManager.warning("Saving ALL " + allVaults.size() + " cached vaults during shutdown...");

        // A failed batch is logged and turned into a normal completion so shutdown still clears
        // the cache and stops the adapter.
        return adapter.saveVaultsBatch(allVaults).thenRun(() -> {
            logManager.success("All " + allVaults.size() + " cached vaults saved during shutdown");
        }).exceptionally(ex -> {
            logManager.error("CRITICAL: Error saving vaults during shutdown: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        });
    }

    private void startAutoSaveTask() {
        // The interval is in server ticks; the default 6000 is 300 seconds at 20 ticks per second,
        // and the first run comes after one interval.
        long interval = config.getLong("Plugin-Settings.Cache-Settings.Auto-Save-Interval", 6000);

        autoSaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Runs off the main thread, and failures are logged so the repeating task keeps
            // running.
            saveDirtyVaults().exceptionally(ex -> {
                logManager.error("Error in auto-save: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
        }, interval, interval);

        logManager.debug("Auto-save task started (interval: " + (interval / 20) + "s)");
    }

    private void startCacheEvictionTask() {
        // Fixed at 6000 ticks, which is 300 seconds, independent of the cache TTL.
        long evictionInterval = 6000;

        cacheEvictionTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            cache.evictExpired();
        }, evictionInterval, evictionInterval);

        logManager.debug("Cache eviction task started (interval: " + (evictionInterval / 20) + "s)");
    }

    /**
     * Completes with true at once for any target and editor.
     */
    public CompletableFuture<Boolean> canEditVault(UUID targetUUID, Player editor) {
        return CompletableFuture.completedFuture(true);
    }

    public VaultCache getCache() {
        return cache;
    }

    public StorageAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returns false unconditionally.
     */
    public boolean isCrossServerEnabled() {
        return false;
    }

    public String getCurrentStorageMode() {
        return currentStorageMode;
    }

    public String getServerName() {
        return serverName;
    }
}
