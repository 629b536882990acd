/*
 * Ties a Bukkit inventory to its VaultData and keeps a static registry of holders whose inventory
 * has been set, grouped by owner UUID and vault id. Several holders can exist for one vault, and
 * syncInventoryToViewers pushes one open copy's slots to the others. A holder enters the registry
 * only through setInventory and leaves only through unregisterVault or clearPlayerVaults, so
 * callers pair these calls around the inventory's lifetime.
 */
package com.zentelio.lite.cocovaults4.internal.vault;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class VaultInventoryHolder implements InventoryHolder {
    
    /**
     * Maps owner UUID to vault id to open holders; concurrent maps and copy-on-write lists let
     * lookups and iteration run while other holders register or leave.
     */
    private static final Map<UUID, Map<Integer, List<VaultInventoryHolder>>> ACTIVE_VAULTS = new ConcurrentHashMap<>();
    
    private final VaultData vaultData;
    private Inventory inventory;
    private boolean openedFromSelector;
    
    public VaultInventoryHolder(VaultData vaultData) {
        this.vaultData = vaultData;
        this.openedFromSelector = false;
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
        
        // Registration happens here, so a holder never given an inventory is never tracked; each
        // call adds another entry, even for the same holder.
        registerVault();
    }
    
    public VaultData getVaultData() {
        return vaultData;
    }
    
    public boolean wasOpenedFromSelector() {
        return openedFromSelector;
    }
    
    public void setOpenedFromSelector(boolean openedFromSelector) {
        this.openedFromSelector = openedFromSelector;
    }
    
    private void registerVault() {
        UUID playerUUID = vaultData.getIdentifier().getPlayerUUID();
        int vaultId = vaultData.getIdentifier().getVaultId();
        
        ACTIVE_VAULTS
            .computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(vaultId, k -> new CopyOnWriteArrayList<>())
            .add(this);
    }
    
    public void unregisterVault() {
        UUID playerUUID = vaultData.getIdentifier().getPlayerUUID();
        int vaultId = vaultData.getIdentifier().getVaultId();
        
        Map<Integer, List<VaultInventoryHolder>> playerVaults = ACTIVE_VAULTS.get(playerUUID);
        if (playerVaults != null) {
            List<VaultInventoryHolder> holders = playerVaults.get(vaultId);
            if (holders != null) {
                // Removes one matching entry; empty lists and then empty per-player maps are
                // dropped so the registry keeps no stale keys.
                holders.remove(this);
                if (holders.isEmpty()) {
                    playerVaults.remove(vaultId);
                }
            }
            if (playerVaults.isEmpty()) {
                ACTIVE_VAULTS.remove(playerUUID);
            }
        }
    }
    
    public static boolean isVaultInventory(Inventory inventory) {
        if (inventory == null) return false;
        // The instanceof check is false for a null holder, so inventories without a holder also
        // return false.
        return inventory.getHolder() instanceof VaultInventoryHolder;
    }
    
    public static VaultInventoryHolder getVaultHolder(Inventory inventory) {
        if (inventory == null) return null;
        if (!(inventory.getHolder() instanceof VaultInventoryHolder)) return null;
        return (VaultInventoryHolder) inventory.getHolder();
    }
    
    public static VaultIdentifier getVaultIdentifier(Inventory inventory) {
        VaultInventoryHolder holder = getVaultHolder(inventory);
        return holder != null ? holder.getVaultData().getIdentifier() : null;
    }
    
    public static List<VaultInventoryHolder> getActiveHolders(UUID playerUUID, int vaultId) {
        Map<Integer, List<VaultInventoryHolder>> playerVaults = ACTIVE_VAULTS.get(playerUUID);
        if (playerVaults == null) return new ArrayList<>();
        
        List<VaultInventoryHolder> holders = playerVaults.get(vaultId);
        // Returns a snapshot copy that callers may iterate or change without touching the
        // registry.
        return holders != null ? new ArrayList<>(holders) : new ArrayList<>();
    }
    
    public static void syncInventoryToViewers(VaultIdentifier identifier, Inventory sourceInventory) {
        List<VaultInventoryHolder> holders = getActiveHolders(identifier.getPlayerUUID(), identifier.getVaultId());
        
        for (VaultInventoryHolder holder : holders) {
            // Compares by identity, so only the other open copies of the same vault are
            // overwritten.
            if (holder.getInventory() == sourceInventory) continue;
            
            Inventory targetInventory = holder.getInventory();
            if (targetInventory != null) {
                // Each target receives the source's full slot array, replacing whatever it held.
                targetInventory.setContents(sourceInventory.getContents());
            }
        }
    }
    
    public static List<Player> getViewers(VaultIdentifier identifier) {
        List<VaultInventoryHolder> holders = getActiveHolders(identifier.getPlayerUUID(), identifier.getVaultId());
        List<Player> viewers = new ArrayList<>();
        
        for (VaultInventoryHolder holder : holders) {
            if (holder.getInventory() != null) {
                // Scans every online player for each holder and compares their open top inventory,
                // so the work grows with holders times players.
                for (Player viewer : Bukkit.getOnlinePlayers()) {
                    if (viewer.getOpenInventory().getTopInventory().equals(holder.getInventory())) {
                        viewers.add(viewer);
                    }
                }
            }
        }
        
        return viewers;
    }
    
    public static int getViewerCount(VaultIdentifier identifier) {
        return getViewers(identifier).size();
    }
    
    public static Map<Integer, List<VaultInventoryHolder>> getPlayerVaults(UUID playerUUID) {
        // A missing player gets a new empty map that is not stored, so writes to it are lost;
        // otherwise the live registry map is returned.
        return ACTIVE_VAULTS.getOrDefault(playerUUID, new ConcurrentHashMap<>());
    }
    
    public static void clearPlayerVaults(UUID playerUUID) {
        // Drops all of the player's entries at once without touching the holders or their
        // inventories.
        ACTIVE_VAULTS.remove(playerUUID);
    }
}
