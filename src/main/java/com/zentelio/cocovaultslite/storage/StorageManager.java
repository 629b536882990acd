/*
 * Defines storage of players' vault contents, icons and names by UUID and vault number. Most
 * operations come as a future-returning method paired with a blocking Sync variant.
 * loadSingleVaultData and loadAllVaultIcons are asynchronous only, while getStoredVaultCount and
 * vaultExists are blocking only.
 */
package com.zentelio.cocovaultslite.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface StorageManager {
    CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon);
    CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity);
    CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber);
    CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber);

    /**
     * Blocking variants; in JSONStorageManager, the asynchronous methods run these on its I/O
     * pool.
     */
    void saveVaultDataSync(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon);
    Inventory[] loadVaultDataSync(UUID playerUUID, int vaultQuantity);
    ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber);
    void deleteVaultDataSync(UUID playerUUID, int vaultNumber);

    @NotNull
    CompletableFuture<Inventory> loadSingleVaultData(@NotNull UUID playerUUID, int vaultNumber);

    CompletableFuture<Map<Integer, ItemStack>> loadAllVaultIcons(UUID playerUUID);

    CompletableFuture<String> loadVaultName(UUID playerUUID, int vaultNumber);
    String loadVaultNameSync(UUID playerUUID, int vaultNumber);
    CompletableFuture<Void> saveVaultName(UUID playerUUID, int vaultNumber, String newName);
    void saveVaultNameSync(UUID playerUUID, int vaultNumber, String newName);

    /**
     * In the JSON implementation, this is the highest stored vault number plus one, not a count of
     * vaults.
     */
    int getStoredVaultCount(UUID playerUUID);
    boolean vaultExists(UUID playerUUID, int vaultNumber);
}
