/*
 * Reads four permission node strings from the YAML config, falling back to fixed defaults, and
 * answers whether a player holds each one. Operators and empty nodes always pass, and a node also
 * passes through the global "*" node or any parent wildcard. The vault methods scan the player's
 * effective permissions for numeric "cocovaults.quantity.N", "cocovaults.unlocked.N" and
 * "cocovaults.size.N" nodes. From these they derive a vault count, individually unlocked vault ids
 * and an inventory size. getAvailableVaults joins the first two, canAccessVault tests membership
 * in that set, and reload swaps the config and re-reads the four nodes.
 */
package com.zentelio.lite.cocovaults4.internal.permissions;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class PermissionManager {
    
    private final LogManager logManager;
    private YamlFile config;
    
    private String openVaultPermission;
    private String adminPermission;
    private String renamePermission;
    private String iconPermission;
    
    public PermissionManager(LogManager logManager, YamlFile config) {
        this.logManager = logManager;
        this.config = config;
        loadPermissions();
    }
    
    /**
     * A key that is present with an empty string value yields an empty node, which
     * hasPermissionOrWildcard treats as open to everyone, and the debug lines print BYPASSED for
     * it.
     */
    private void loadPermissions() {
        this.openVaultPermission = config.getString("Permissions.Open-Vault", "cocovaults.open");
        this.adminPermission = config.getString("Permissions.Admin-Commands", "cocovaults.admin");
        this.renamePermission = config.getString("Permissions.Rename-Vault", "cocovaults.rename");
        this.iconPermission = config.getString("Permissions.Change-Icon", "cocovaults.icon");
        
        logManager.debug("Permissions loaded:");
        logManager.debug("  - Open-Vault: " + (openVaultPermission.isEmpty() ? "BYPASSED" : openVaultPermission));
        logManager.debug("  - Admin-Commands: " + (adminPermission.isEmpty() ? "BYPASSED" : adminPermission));
        logManager.debug("  - Rename-Vault: " + (renamePermission.isEmpty() ? "BYPASSED" : renamePermission));
        logManager.debug("  - Change-Icon: " + (iconPermission.isEmpty() ? "BYPASSED" : iconPermission));
    }

    /**
     * Only the four node strings depend on the config; the numeric quantity, unlocked and size
     * prefixes are fixed in code and are not affected by a reload.
     */
    public void reload(YamlFile newConfig) {
        this.config = newConfig;
        loadPermissions();
    }

    /**
     * Checks run cheapest first: operator, empty node, exact node, global "*", then each parent
     * prefix. For "cocovaults.open" the loop runs once and tests "cocovaults.*"; for "a.b.c" it
     * tests "a.*" then "a.b.*". A node with no dot skips the loop entirely.
     */
    private boolean hasPermissionOrWildcard(Player player, String permission) {
        if (player.isOp()) return true;
        
        if (permission.isEmpty()) return true;
        
        if (player.hasPermission(permission)) return true;
        
        if (player.hasPermission("*")) return true;
        
        String[] parts = permission.split("\\.");
        StringBuilder wildcard = new StringBuilder();
        // Stops before the last segment, so the node's own "node.*" form is never tested.
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) wildcard.append(".");
            wildcard.append(parts[i]);
            if (player.hasPermission(wildcard + ".*")) return true;
        }
        
        return false;
    }

    public boolean hasOpenVaultPermission(Player player) {
        return hasPermissionOrWildcard(player, openVaultPermission);
    }
    
    public boolean hasAdminPermission(Player player) {
        return hasPermissionOrWildcard(player, adminPermission);
    }
    
    public boolean hasRenamePermission(Player player) {
        return hasPermissionOrWildcard(player, renamePermission);
    }
    
    public boolean hasIconPermission(Player player) {
        return hasPermissionOrWildcard(player, iconPermission);
    }

    
    /**
     * Returns the largest N among granted "cocovaults.quantity.N" nodes, or 0 if there are none.
     * For example, quantity.3 and quantity.10 give 10. Nodes with extra segments or a non-numeric
     * tail are ignored, and a negative N never beats the starting 0.
     */
    public int getMaxVaults(Player player) {
        if (player.isOp()) return Integer.MAX_VALUE;
        
        int maxQuantity = 0;
        
        // Effective permissions include negated entries; a node set to false grants nothing.
        for (PermissionAttachmentInfo perm : player.getEffectivePermissions()) {
            if (!perm.getValue()) continue;
            String permission = perm.getPermission();
            
            if (permission.startsWith("cocovaults.quantity.")) {
                String[] parts = permission.split("\\.");
                if (parts.length == 3) {
                    try {
                        int quantity = Integer.parseInt(parts[2]);
                        if (quantity > maxQuantity) {
                            maxQuantity = quantity;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        
        return maxQuantity;
    }
    
    /**
     * Operators get every id from 1 to 999. Other players get each parsed N from
     * "cocovaults.unlocked.N" as given, with no range limit, so unlocked.1500 adds 1500.
     */
    public Set<Integer> getUnlockedVaults(Player player) {
        Set<Integer> unlocked = new HashSet<>();
        
        if (player.isOp()) {
            for (int i = 1; i <= 999; i++) {
                unlocked.add(i);
            }
            return unlocked;
        }
        
        for (PermissionAttachmentInfo perm : player.getEffectivePermissions()) {
            if (!perm.getValue()) continue;
            String permission = perm.getPermission();
            
            if (permission.startsWith("cocovaults.unlocked.")) {
                String[] parts = permission.split("\\.");
                if (parts.length == 3) {
                    try {
                        int vaultId = Integer.parseInt(parts[2]);
                        unlocked.add(vaultId);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        
        return unlocked;
    }
    
    /**
     * Returns the union of vaults 1..max quantity and the unlocked ids. For example, quantity.3
     * with unlocked.7 gives {1, 2, 3, 7}.
     */
    public Set<Integer> getAvailableVaults(Player player) {
        Set<Integer> available = new HashSet<>();
        
        int maxQuantity = getMaxVaults(player);
        // The 999 bound keeps the operator case, where getMaxVaults returns Integer.MAX_VALUE,
        // from looping to the int limit.
        for (int i = 1; i <= maxQuantity && i <= 999; i++) {
            available.add(i);
        }
        
        Set<Integer> unlocked = getUnlockedVaults(player);
        available.addAll(unlocked);
        
        return available;
    }
    
    /**
     * Picks the largest granted "cocovaults.size.N" that is a multiple of 9 and at most 54,
     * matching chest row sizes. For example, size.45 and size.60 give 45. With no valid node the
     * result is 27.
     */
    public int getVaultSize(Player player, int vaultId) {
        if (player.isOp()) return 54;
        
        int maxSize = 0;
        
        for (PermissionAttachmentInfo perm : player.getEffectivePermissions()) {
            if (!perm.getValue()) continue;
            String permission = perm.getPermission();
            
            if (permission.startsWith("cocovaults.size.")) {
                String[] parts = permission.split("\\.");
                if (parts.length == 3) {
                    try {
                        int size = Integer.parseInt(parts[2]);
                        if (size > maxSize && size % 9 == 0 && size <= 54) {
                            maxSize = size;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        
        if (maxSize == 0) maxSize = 27;
        
        return maxSize;
    }
    
    /**
     * Operators return early without building the available set.
     */
    public boolean canAccessVault(Player player, int vaultId) {
        if (player.isOp()) return true;
        
        Set<Integer> available = getAvailableVaults(player);
        return available.contains(vaultId);
    }
}
