package com.zentelio.lite.cocovaults4.internal.storage.cache;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caché en memoria de todas las bóvedas cargadas
 */
public class VaultCache {
    private final LogManager logManager;
    private final Map<VaultIdentifier, CacheEntry> cache;
    private final long ttlMillis;

    public VaultCache(LogManager logManager, long ttlSeconds) {
        this.logManager = logManager;
        this.cache = new ConcurrentHashMap<>();
        // Seconds become milliseconds, e.g. 300 gives 300000. A very large value overflows the
        // long.
        this.ttlMillis = ttlSeconds * 1000;
    }

    /**
     * Agrega una bóveda al caché
     */
    public void put(VaultIdentifier identifier, VaultData data) {
        // Replaces any existing entry for the identifier, discarding its dirty flag and last
        // access time.
        cache.put(identifier, new CacheEntry(data));
        logManager.debug("Vault cached: " + identifier);
    }

    /**
     * Obtiene una bóveda del caché
     * @return VaultData o null si no está en caché
     */
    public VaultData get(VaultIdentifier identifier) {
        CacheEntry entry = cache.get(identifier);
        if (entry != null) {
            logManager.debug("Cache HIT: " + identifier);
            // Reading through getData refreshes the access time, so a hit postpones TTL eviction.
            return entry.getData();
        }
        logManager.debug("Cache MISS: " + identifier);
        return null;
    }

    /**
     * Verifica si una bóveda está en caché
     */
    public boolean contains(VaultIdentifier identifier) {
        // Unlike get, this does not refresh the access time.
        return cache.containsKey(identifier);
    }

    /**
     * Marca una bóveda como modificada
     */
    public void markDirty(VaultIdentifier identifier) {
        // Identifiers that are not cached are ignored silently; nothing is marked and nothing is
        // logged.
        CacheEntry entry = cache.get(identifier);
        if (entry != null) {
            entry.markDirty();
            logManager.debug("Vault marked as dirty: " + identifier);
        }
    }

    /**
     * Marca una bóveda como clean (ya guardada)
     */
    public void markClean(VaultIdentifier identifier) {
        CacheEntry entry = cache.get(identifier);
        if (entry != null) {
            entry.markClean();
            logManager.debug("Vault marked as clean: " + identifier);
        }
    }

    /**
     * Obtiene todas las bóvedas modificadas
     */
    public List<VaultData> getDirtyVaults() {
        List<VaultData> dirty = new ArrayList<>();
        for (CacheEntry entry : cache.values()) {
            if (entry.isDirty()) {
                // getData touches the entry, so collecting dirty vaults also resets their expiry
                // clock.
                dirty.add(entry.getData());
            }
        }
        return dirty;
    }

    /**
     * Obtiene TODAS las bóvedas en caché, modificadas o no (para el guardado al apagar)
     */
    public List<VaultData> getAllVaults() {
        List<VaultData> allVaults = new ArrayList<>();
        for (CacheEntry entry : cache.values()) {
            // Every entry is touched here as well, refreshing all access times.
            allVaults.add(entry.getData());
        }
        logManager.debug("Retrieved " + allVaults.size() + " total vaults from cache (for shutdown save)");
        return allVaults;
    }

    /**
     * Invalida (remueve) una bóveda del caché
     */
    public void invalidate(VaultIdentifier identifier) {
        // Removes the entry even if it is dirty; unsaved changes in it are dropped from the cache.
        cache.remove(identifier);
        logManager.debug("Cache invalidated: " + identifier);
    }

    /**
     * Invalida todas las bóvedas de un jugador
     */
    public void invalidatePlayer(UUID playerUUID) {
        // Dirty entries of the player are removed too, with no save.
        cache.keySet().removeIf(id -> id.getPlayerUUID().equals(playerUUID));
        logManager.debug("Player cache invalidated: " + playerUUID);
    }

    /**
     * Limpia todo el caché
     */
    public void clear() {
        int size = cache.size();
        // Drops dirty entries without saving them.
        cache.clear();
        logManager.debug("Full cache cleared (" + size + " entries)");
    }

    /**
     * Evicta (remueve) las entradas expiradas
     */
    public void evictExpired() {
        // Keys are gathered first and removed afterwards, in a second pass.
        List<VaultIdentifier> toEvict = new ArrayList<>();

        for (Map.Entry<VaultIdentifier, CacheEntry> entry : cache.entrySet()) {
            // Dirty entries are never evicted, however old, so unsaved changes stay in memory
            // until marked clean.
            if (entry.getValue().isExpired(ttlMillis) && !entry.getValue().isDirty()) {
                toEvict.add(entry.getKey());
            }
        }

        for (VaultIdentifier id : toEvict) {
            // Between the two passes an entry may have been touched or dirtied, so it is checked
            // again as it is removed, and kept if it no longer qualifies.
            if (cache.computeIfPresent(id, (key, entry) ->
                    entry.isExpired(ttlMillis) && !entry.isDirty() ? null : entry) == null) {
                logManager.debug("Vault evicted by TTL: " + id);
            }
        }

        if (!toEvict.isEmpty()) {
            logManager.debug("Evicted " + toEvict.size() + " expired vaults from cache");
        }
    }

    /**
     * Obtiene el tamaño actual del caché
     */
    public int size() {
        return cache.size();
    }

    /**
     * Obtiene todas las vaults de un jugador presentes en caché
     */
    public Collection<VaultIdentifier> getPlayerVaults(UUID playerUUID) {
        List<VaultIdentifier> vaults = new ArrayList<>();
        // Scans every cached key, so the cost grows with total cache size, not with the player's
        // vault count.
        for (VaultIdentifier id : cache.keySet()) {
            if (id.getPlayerUUID().equals(playerUUID)) {
                vaults.add(id);
            }
        }
        return vaults;
    }
}
