/*
 * Shared steps and counters for importers that move vault data from another plugin into this
 * plugin's StorageManager. A subclass reports whether its source is present, runs the import and
 * names the source. In AxVaultsImporter the order is: close open inventories with closeAllVaults,
 * write each vault with save, which pads or trims contents to 54 slots through normalizeArray,
 * then finish with invalidateCachesAndReload. The three counters are written by subclasses and by
 * save, and read through the getters once runImport returns.
 */
package com.zentelio.lite.cocovaults4.importers;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.storage.StorageManager;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class BaseImporter {

    protected final Main plugin;
    protected final LogManager logManager;
    protected final StorageManager storageManager;

    /**
     * Nothing here resets these counters, so a second runImport on the same instance adds to
     * earlier totals unless a subclass assigns a value outright.
     */
    protected int convertedVaults = 0;
    protected int convertedPlayers = 0;
    protected int failedDeserializations = 0;

    public BaseImporter(Main plugin) {
        this.plugin = plugin;
        this.logManager = plugin.getLogManager();
        this.storageManager = plugin.getStorageManager();
    }

    public abstract boolean isAvailable();

    public abstract void runImport() throws Exception;

    public abstract String getPluginName();

    protected CompletableFuture<Void> closeAllVaults() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Bukkit inventory actions belong on the main server thread, so the work is scheduled
        // there; the future completes once every online player's inventory is closed, or
        // exceptionally if a close throws.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.closeInventory();
                }
                future.complete(null);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * Returns whether the vault was written; a failed write is counted in failedDeserializations.
     */
    protected boolean save(UUID playerUUID, int vaultIndex, ItemStack[] items) {
        try {
            // A negative index returns false without touching any counter; only exceptions caught
            // below increment failedDeserializations.
            if (vaultIndex < 0) {
                logManager.warning("Invalid vault index: " + vaultIndex + " for player " + playerUUID);
                return false;
            }
            ItemStack[] normalized = normalizeArray(items, 54);
            // Index 0 becomes vault 1, and the stored vault is always 54 slots whatever the source
            // size.
            VaultIdentifier identifier = new VaultIdentifier(playerUUID, vaultIndex + 1);
            VaultData vaultData = new VaultData(identifier, normalized, 54);
            // join blocks until the write finishes and rethrows its failure, which the catch below
            // logs and counts.
            storageManager.saveVault(vaultData).join();
            logManager.debug("Saved vault #" + (vaultIndex + 1) + " for player " + playerUUID);
            return true;
        } catch (Exception e) {
            logManager.error("Failed to save vault for " + playerUUID + " index " + vaultIndex + ": " + e.getMessage());
            failedDeserializations++;
            return false;
        }
    }

    /**
     * Pads or trims to targetSize: with 54, a 27-slot array gets slots 27 to 53 set to AIR stacks,
     * a 60-slot array keeps its first 54 and drops 6, and null becomes 54 AIR stacks.
     */
    protected ItemStack[] normalizeArray(ItemStack[] originalArray, int targetSize) {
        if (originalArray == null) {
            originalArray = new ItemStack[0];
        }
        if (originalArray.length == targetSize) {
            // An array already of the target length is returned as is, not copied, and keeps any
            // null entries.
            return originalArray;
        }
        if (originalArray.length > targetSize) {
            logManager.warning("Trimming vault contents from " + originalArray.length + " to " + targetSize + " slots");
            ItemStack[] trimmed = new ItemStack[targetSize];
            System.arraycopy(originalArray, 0, trimmed, 0, targetSize);
            return trimmed;
        }
        ItemStack[] expanded = new ItemStack[targetSize];
        System.arraycopy(originalArray, 0, expanded, 0, originalArray.length);
        for (int i = originalArray.length; i < targetSize; i++) {
            expanded[i] = new ItemStack(Material.AIR);
        }
        return expanded;
    }

    protected void invalidateCachesAndReload() {
        logManager.info("Invalidating caches and reloading data...");
        // Clears the whole cache, not only entries for imported players.
        storageManager.getCache().clear();
        // Runs on the main thread 20 ticks later; for each online player it requests vaults 1 to
        // 10 at 54 slots, so higher-numbered vaults are not loaded here, and a failed load is
        // logged at debug and otherwise ignored.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();
                String name = player.getName();
                for (int i = 1; i <= 10; i++) {
                    final int vaultNumber = i;
                    VaultIdentifier identifier = new VaultIdentifier(uuid, vaultNumber);
                    storageManager.getVault(identifier, 54).exceptionally(ex -> {
                        logManager.debug("No vault #" + vaultNumber + " for player " + name);
                        return null;
                    });
                }
                logManager.info("Reloaded vaults for " + name + " after import");
            }
        }, 20L);
    }

    public int getConvertedVaults() {
        return convertedVaults;
    }

    public int getConvertedPlayers() {
        return convertedPlayers;
    }

    public int getFailedDeserializations() {
        return failedDeserializations;
    }
}
