/*
 * Declares the asynchronous storage operations a vault backend supplies: lifecycle start and stop,
 * loading a vault at a given size, saving one or many vaults, deleting, checking existence and
 * listing a player's vault numbers, each returning a CompletableFuture.
 */
package com.zentelio.lite.cocovaults4.internal.storage;

import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface StorageAdapter {

    CompletableFuture<Void> initialize();

    CompletableFuture<Void> shutdown();

    CompletableFuture<VaultData> loadVault(VaultIdentifier identifier, int maxSize);

    CompletableFuture<Void> saveVault(VaultData vault);

    CompletableFuture<Void> saveVaultsBatch(List<VaultData> vaults);

    CompletableFuture<Void> deleteVault(VaultIdentifier identifier);

    CompletableFuture<Boolean> vaultExists(VaultIdentifier identifier);

    CompletableFuture<List<Integer>> getPlayerVaults(UUID playerUUID);

    String getType();
}
