/*
 * Holds per-player vault data (inventory arrays, single inventories, icons, names and permission
 * counts) plus version and update-time metadata in seven concurrent maps. Each value is wrapped
 * with its creation time and a fixed time-to-live. The get methods return a value only while it is
 * unexpired, remove a stale entry on the spot and return null as a miss, which callers fill
 * through the put methods. Per-vault maps share a string key made from the player UUID and vault
 * number, so one player's entries can be found by prefix. A daemon thread started in the
 * constructor sweeps expired entries and trims oversized maps every 30 seconds until shutdown
 * stops it and clears everything.
 */
package com.zentelio.cocovaultslite.cache;

import com.zentelio.cocovaultslite.internal.LogManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * CacheManager - Sistema de caché en memoria con expiración temporal
 * Solo usa colecciones Java nativas
 */
public class CacheManager {

    private final LogManager logManager;

    // Cache storage con colecciones Java nativas
    private final ConcurrentHashMap<UUID, CacheEntry<Inventory[]>> playerVaultsCache;
    /**
     * Keyed by the "uuid:vaultNumber" string from makeVaultKey, as are the names and single-vault
     * maps.
     */
    private final ConcurrentHashMap<String, CacheEntry<ItemStack>> vaultIconsCache;
    private final ConcurrentHashMap<UUID, CacheEntry<Integer>> permissionCache;
    private final ConcurrentHashMap<String, CacheEntry<String>> vaultNamesCache;
    private final ConcurrentHashMap<String, CacheEntry<Inventory>> singleVaultCache;

    // Cache de metadatos para invalidación
    private final ConcurrentHashMap<UUID, CacheEntry<Long>> cacheVersions;
    /**
     * Stores the wall-clock time of the last putPlayerVaults for each player, which isCacheValid
     * reads to judge freshness.
     */
    private final ConcurrentHashMap<UUID, CacheEntry<Long>> cacheUpdateTimestamps;

    // Tiempos de expiración
    private static final long PLAYER_VAULTS_TTL = 600_000L; // 10 minutos
    /**
     * Lifetimes are in milliseconds and count from when the entry was written, not from its last
     * read, so reading an entry never extends it.
     */
    private static final long VAULT_ICONS_TTL = 900_000L; // 15 minutos
    private static final long PERMISSION_TTL = 300_000L; // 5 minutos
    private static final long VAULT_NAMES_TTL = 1_200_000L; // 20 minutos
    private static final long SINGLE_VAULT_TTL = 480_000L; // 8 minutos
    private static final long METADATA_TTL = 1_800_000L; // 30 minutos

    // Límites de tamaño
    private static final int MAX_PLAYER_VAULTS = 1000;
    /**
     * Caps are only checked by the periodic sweep, so a map can run past its cap for up to 30
     * seconds. Only the five data maps are checked; the two metadata maps shrink only through
     * expiry.
     */
    private static final int MAX_VAULT_ICONS = 10000;
    private static final int MAX_PERMISSIONS = 2000;
    private static final int MAX_VAULT_NAMES = 5000;
    private static final int MAX_SINGLE_VAULTS = 5000;
    private static final int MAX_METADATA = 2000;

    // Executor para limpieza
    private final ScheduledExecutorService cleanupExecutor;

    /**
     * CacheEntry - Valor con marca de tiempo y tiempo de expiración
     */
    private static class CacheEntry<T> {
        /**
         * All fields are final, so changing a value means a new entry, which also restarts its
         * lifetime.
         */
        final T value;
        final long timestamp;
        final long ttl;

        CacheEntry(T value, long ttl) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
            this.ttl = ttl;
        }

        /**
         * Uses a strict greater-than, so an entry whose age equals ttl is still live; with ttl
         * 300000 and creation at t=1000 it expires once the clock passes 301000.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > ttl;
        }
    }

    public CacheManager(LogManager logManager) {
        this.logManager = logManager;

        // Inicialización de caches
        this.playerVaultsCache = new ConcurrentHashMap<>();
        this.vaultIconsCache = new ConcurrentHashMap<>();
        this.permissionCache = new ConcurrentHashMap<>();
        this.vaultNamesCache = new ConcurrentHashMap<>();
        this.singleVaultCache = new ConcurrentHashMap<>();
        this.cacheVersions = new ConcurrentHashMap<>();
        this.cacheUpdateTimestamps = new ConcurrentHashMap<>();

        // Limpieza automática en un hilo daemon
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CocoVaults-CacheCleanup");
            t.setDaemon(true);
            return t;
        });
        // Because the initial delay is 30 seconds, nothing is swept before then.
        startCleanupTask();

        logManager.info("CacheManager initialized with native Java collections - optimized for performance");
    }

    private void startCleanupTask() {
        cleanupExecutor.scheduleAtFixedRate(() -> {
            // The catch keeps the schedule alive: with scheduleAtFixedRate, a run that throws
            // cancels every later run.
            try {
                cleanupExpiredEntries();
                enforceMaxSizes();
            } catch (Exception e) {
                logManager.error("Cache cleanup error", e.getMessage());
            }
        }, 30, 30, TimeUnit.SECONDS); // Cada 30 segundos
    }

    private void cleanupExpiredEntries() {
        long currentTime = System.currentTimeMillis();

        // Limpieza con removeIf
        playerVaultsCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
        // removeIf on a ConcurrentHashMap view can run while other threads read and write the map,
        // and each entry is judged by its own TTL.
        vaultIconsCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
        permissionCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
        vaultNamesCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
        singleVaultCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
        cacheVersions.entrySet().removeIf(entry -> entry.getValue().isExpired());
        cacheUpdateTimestamps.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }

    private void enforceMaxSizes() {
        // Eviction por tamaño: elimina las entradas más antiguas hasta 3/4 del límite
        if (playerVaultsCache.size() > MAX_PLAYER_VAULTS) {
            // Trimming to three quarters leaves room so the next sweep does not evict again right
            // away; for example, 1001 player entries are cut to 750 by removing the 251 oldest.
            evictOldest(playerVaultsCache, MAX_PLAYER_VAULTS * 3/4);
        }
        if (vaultIconsCache.size() > MAX_VAULT_ICONS) {
            evictOldest(vaultIconsCache, MAX_VAULT_ICONS * 3/4);
        }
        if (permissionCache.size() > MAX_PERMISSIONS) {
            evictOldest(permissionCache, MAX_PERMISSIONS * 3/4);
        }
        if (vaultNamesCache.size() > MAX_VAULT_NAMES) {
            evictOldest(vaultNamesCache, MAX_VAULT_NAMES * 3/4);
        }
        if (singleVaultCache.size() > MAX_SINGLE_VAULTS) {
            evictOldest(singleVaultCache, MAX_SINGLE_VAULTS * 3/4);
        }
    }

    /**
     * Orders a stream over the entries by write time, oldest first, and removes the first
     * size-minus-target of them. Age is write age, not last use, so an entry that is read often
     * can still be evicted.
     */
    private <K, V> void evictOldest(ConcurrentHashMap<K, CacheEntry<V>> cache, int targetSize) {
        cache.entrySet().stream()
                .sorted((e1, e2) -> Long.compare(e1.getValue().timestamp, e2.getValue().timestamp))
                .limit(cache.size() - targetSize)
                .forEach(entry -> cache.remove(entry.getKey()));
    }

    // === PLAYER VAULTS CACHE ===

    public Inventory[] getPlayerVaults(UUID playerUUID) {
        // Treats a missing entry and an expired one the same way, returning null, and drops the
        // expired one on the spot instead of waiting for the sweep.
        CacheEntry<Inventory[]> entry = playerVaultsCache.get(playerUUID);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        } else if (entry != null) {
            playerVaultsCache.remove(playerUUID);
        }
        return null;
    }

    public void putPlayerVaults(UUID playerUUID, Inventory[] vaults) {
        playerVaultsCache.put(playerUUID, new CacheEntry<>(vaults, PLAYER_VAULTS_TTL));
        // This is the only caller of updateTimestamp, so isCacheValid reflects only writes of
        // whole vault arrays.
        updateTimestamp(playerUUID);
    }

    /**
     * Leaves the update timestamp in place, so isCacheValid can still return true after this call.
     */
    public void invalidatePlayerVaults(UUID playerUUID) {
        playerVaultsCache.remove(playerUUID);
    }

    // === VAULT ICONS CACHE ===

    public ItemStack getVaultIcon(UUID playerUUID, int vaultNumber) {
        String key = makeVaultKey(playerUUID, vaultNumber);
        CacheEntry<ItemStack> entry = vaultIconsCache.get(key);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        } else if (entry != null) {
            vaultIconsCache.remove(key);
        }
        return null;
    }

    public void putVaultIcon(UUID playerUUID, int vaultNumber, ItemStack icon) {
        String key = makeVaultKey(playerUUID, vaultNumber);
        vaultIconsCache.put(key, new CacheEntry<>(icon, VAULT_ICONS_TTL));
    }

    /**
     * The keys in the result are full "uuid:n" strings, not vault numbers. Expired entries are
     * left out but not removed here. The colon in the prefix keeps the match to whole UUID
     * strings.
     */
    public Map<String, ItemStack> getAllVaultIcons(UUID playerUUID) {
        String prefix = playerUUID.toString() + ":";
        Map<String, ItemStack> result = new ConcurrentHashMap<>();

        // Stream para filtrar y colectar
        vaultIconsCache.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix) && !entry.getValue().isExpired())
                .forEach(entry -> result.put(entry.getKey(), entry.getValue().value));

        return result;
    }

    // === PERMISSIONS CACHE ===

    public Integer getPermissionCount(UUID playerUUID) {
        CacheEntry<Integer> entry = permissionCache.get(playerUUID);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        } else if (entry != null) {
            permissionCache.remove(playerUUID);
        }
        return null;
    }

    /**
     * The int is boxed into an Integer when stored.
     */
    public void putPermissionCount(UUID playerUUID, int permissionCount) {
        permissionCache.put(playerUUID, new CacheEntry<>(permissionCount, PERMISSION_TTL));
    }

    public void invalidatePermissions(UUID playerUUID) {
        permissionCache.remove(playerUUID);
    }

    // === VAULT NAMES CACHE ===

    public String getVaultName(UUID playerUUID, int vaultNumber) {
        String key = makeVaultKey(playerUUID, vaultNumber);
        CacheEntry<String> entry = vaultNamesCache.get(key);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        } else if (entry != null) {
            vaultNamesCache.remove(key);
        }
        return null;
    }

    public void putVaultName(UUID playerUUID, int vaultNumber, String name) {
        String key = makeVaultKey(playerUUID, vaultNumber);
        vaultNamesCache.put(key, new CacheEntry<>(name, VAULT_NAMES_TTL));
    }

    // === SINGLE VAULT CACHE ===

    public Inventory getSingleVault(UUID playerUUID, int vaultNumber) {
        String key = makeVaultKey(playerUUID, vaultNumber);
        CacheEntry<Inventory> entry = singleVaultCache.get(key);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        } else if (entry != null) {
            singleVaultCache.remove(key);
        }
        return null;
    }

    public void putSingleVault(UUID playerUUID, int vaultNumber, Inventory vault) {
        String key = makeVaultKey(playerUUID, vaultNumber);
        singleVaultCache.put(key, new CacheEntry<>(vault, SINGLE_VAULT_TTL));
    }

    // === CACHE VERSIONS (Para invalidación) ===

    public Long getCacheVersion(UUID playerUUID) {
        CacheEntry<Long> entry = cacheVersions.get(playerUUID);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        } else if (entry != null) {
            cacheVersions.remove(playerUUID);
        }
        return null;
    }

    public void putCacheVersion(UUID playerUUID, long version) {
        cacheVersions.put(playerUUID, new CacheEntry<>(version, METADATA_TTL));
    }

    /**
     * A missing or expired version counts as 0, so the first increment stores 1 and version 4
     * becomes 5. Each write also renews the 30-minute lifetime.
     */
    public void incrementCacheVersion(UUID playerUUID) {
        Long current = getCacheVersion(playerUUID);
        long newVersion = (current != null ? current : 0L) + 1L;
        putCacheVersion(playerUUID, newVersion);
    }

    // === UPDATE TIMESTAMPS (Para invalidación temporal) ===

    public Long getUpdateTimestamp(UUID playerUUID) {
        CacheEntry<Long> entry = cacheUpdateTimestamps.get(playerUUID);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        } else if (entry != null) {
            cacheUpdateTimestamps.remove(playerUUID);
        }
        return null;
    }

    private void updateTimestamp(UUID playerUUID) {
        // The value is the current time, so it matches the entry's own timestamp when written.
        cacheUpdateTimestamps.put(playerUUID, new CacheEntry<>(System.currentTimeMillis(), METADATA_TTL));
    }

    // === CACHE INVALIDATION ===

    private String makeVaultKey(UUID playerUUID, int vaultNumber) {
        // For example, vault 3 gives "<uuid string>:3".
        return playerUUID.toString() + ":" + vaultNumber;
    }

    /**
     * Returns false when no unexpired timestamp exists. Otherwise it compares age with a strict
     * less-than: with maxAge 60000, a write at time t stays valid through t+59999. The timestamp
     * entry expires after 30 minutes, so any maxAge above 1,800,000 acts like 1,800,000.
     */
    public boolean isCacheValid(UUID playerUUID, long maxAge) {
        Long timestamp = getUpdateTimestamp(playerUUID);
        if (timestamp == null) return false;

        long age = System.currentTimeMillis() - timestamp;
        return age < maxAge;
    }

    public void invalidateAllForPlayer(UUID playerUUID) {
        // Remover entradas indexadas por UUID
        playerVaultsCache.remove(playerUUID);
        permissionCache.remove(playerUUID);
        cacheVersions.remove(playerUUID);
        cacheUpdateTimestamps.remove(playerUUID);

        // Remover entradas que comiencen con el UUID (operación costosa pero necesaria)
        String prefix = playerUUID.toString() + ":";
        // Each prefix scan walks the whole map, so the cost grows with the total number of
        // entries, not with this player's share.
        vaultIconsCache.entrySet().removeIf(entry -> entry.getKey().startsWith(prefix));
        vaultNamesCache.entrySet().removeIf(entry -> entry.getKey().startsWith(prefix));
        singleVaultCache.entrySet().removeIf(entry -> entry.getKey().startsWith(prefix));
    }

    /**
     * Clears both metadata maps too, so every version count starts again from 0 on the next
     * increment.
     */
    public void invalidateAll() {
        playerVaultsCache.clear();
        vaultIconsCache.clear();
        permissionCache.clear();
        vaultNamesCache.clear();
        singleVaultCache.clear();
        cacheVersions.clear();
        cacheUpdateTimestamps.clear();
    }

    // === STATISTICS ===

    public void printCacheStats() {
        logManager.info("=== CACHE STATISTICS ===");
        logManager.info("Player Vaults: " + playerVaultsCache.size() + "/" + MAX_PLAYER_VAULTS);
        logManager.info("Vault Icons: " + vaultIconsCache.size() + "/" + MAX_VAULT_ICONS);
        logManager.info("Permissions: " + permissionCache.size() + "/" + MAX_PERMISSIONS);
        logManager.info("Vault Names: " + vaultNamesCache.size() + "/" + MAX_VAULT_NAMES);
        logManager.info("Single Vaults: " + singleVaultCache.size() + "/" + MAX_SINGLE_VAULTS);
    }

    public long getTotalCacheSize() {
        // Counts only the five data maps and leaves the metadata maps out. The int sum is widened
        // to long only on return.
        return playerVaultsCache.size() + vaultIconsCache.size() +
                permissionCache.size() + vaultNamesCache.size() + singleVaultCache.size();
    }

    public void shutdown() {
        try {
            cleanupExecutor.shutdown();
            // Gives a sweep that is already running up to 5 seconds to finish, then interrupts it.
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }

            // Runs only after the executor has stopped, so a late sweep cannot act on the cleared
            // maps. If the wait is interrupted, the catch skips this clearing.
            invalidateAll();
            logManager.info("CacheManager shutdown completed");
        } catch (InterruptedException e) {
            cleanupExecutor.shutdownNow();
            // Restores the interrupt flag so code further up the call stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            logManager.error("Cache shutdown interrupted", e.getMessage());
        }
    }
}
