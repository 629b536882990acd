/*
 * Wraps one VaultData with a last-access time and its own dirty flag; reading through getData
 * refreshes that time, and the entry counts as dirty when either its own flag or the data's flag
 * is set.
 */
package com.zentelio.lite.cocovaults4.internal.storage.cache;

import com.zentelio.lite.cocovaults4.internal.vault.VaultData;

/**
 * Entrada de caché para una bóveda
 */
public class CacheEntry {
    private final VaultData data;
    private long lastAccess;
    private boolean dirty;

    public CacheEntry(VaultData data) {
        this.data = data;
        this.lastAccess = System.currentTimeMillis();
        this.dirty = false;
    }

    public VaultData getData() {
        touch();
        return data;
    }

    public void touch() {
        this.lastAccess = System.currentTimeMillis();
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public boolean isDirty() {
        return dirty || data.isDirty();
    }

    public void markDirty() {
        this.dirty = true;
        this.data.setDirty(true);
    }

    public void markClean() {
        this.dirty = false;
        this.data.markClean();
    }

    /**
     * Verifica si la entrada ha expirado
     */
    public boolean isExpired(long ttlMillis) {
        // The test is strictly greater: with a TTL of 60000, an entry last touched exactly 60000
        // ms ago has not yet expired.
        return System.currentTimeMillis() - lastAccess > ttlMillis;
    }
}
