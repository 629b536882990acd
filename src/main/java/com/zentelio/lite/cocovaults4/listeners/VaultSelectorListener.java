package com.zentelio.lite.cocovaults4.listeners;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.gui.SelectorInventoryHolder;
import com.zentelio.lite.cocovaults4.gui.VaultSelectorGUI;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.lite.cocovaults4.internal.vault.VaultInventoryHolder;
import com.zentelio.shaded.kyori.adventure.text.minimessage.MiniMessage;
import com.zentelio.shaded.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Listener for vault selector GUI interactions
 * Handles clicks and navigation
 */
public class VaultSelectorListener implements Listener {

    private final Main plugin;
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer;

    public VaultSelectorListener(Main plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Ignores clicks from non-player entities before any cast.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Inventory clickedInventory = event.getClickedInventory();
        if (clickedInventory == null) {
            return;
        }

        // A click in the player's own inventory below the selector is cancelled too, so nothing
        // can be moved into the selector.
        if (event.getInventory().getHolder() instanceof SelectorInventoryHolder) event.setCancelled(true);

        // Check if this is our selector GUI
        if (!(clickedInventory.getHolder() instanceof SelectorInventoryHolder)) {
            return;
        }

        // Cancel all clicks in selector
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();
        SelectorInventoryHolder holder = (SelectorInventoryHolder) clickedInventory.getHolder();
        VaultSelectorGUI gui = holder.getGui();

        int slot = event.getSlot();

        // Check if navigation button
        if (gui.isNavigationSlot(slot)) {
            gui.handleNavigationClick(slot);
            return;
        }

        // Get vault ID from slot
        int vaultId = gui.getVaultIdFromSlot(slot);
        // -1 marks a slot that maps to no vault, such as filler.
        if (vaultId == -1) {
            return; // Not a vault slot
        }

        // Check if player can access this vault
        if (!plugin.getPermissionManager().canAccessVault(player, vaultId)) {
            plugin.getMessageManager().send(player, "no-vault-permission");
            return;
        }

        // Close selector and open vault
        player.closeInventory();

        VaultIdentifier identifier = new VaultIdentifier(player.getUniqueId(), vaultId);
        int vaultSize = plugin.getPermissionManager().getVaultSize(player, vaultId);

        // Load is asynchronous; if the future fails, no vault opens and the player is told.
        plugin.getStorageManager().getVault(identifier, vaultSize)
                .thenAccept(vaultData -> {
                    // Switch to main thread for inventory opening
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        openVaultInventory(player, vaultData);
                    });
                }).exceptionally(ex -> {
                    plugin.getLogManager().error("Error loading vault " + identifier + ": " + ex.getMessage());
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.getMessageManager().send(player, "error-loading-vault"));
                    return null;
                });
    }

    /**
     * Open vault inventory for player
     */
    private void openVaultInventory(Player player, VaultData vaultData) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("vault", String.valueOf(vaultData.getIdentifier().getVaultId()));

        // Create and configure holder
        VaultInventoryHolder holder = new VaultInventoryHolder(vaultData);

        // Check if reopen selector is enabled
        boolean reopenSelectorEnabled = plugin.getConfigManager().getConfig()
                .getBoolean("Plugin-Settings.GUI-Behavior.Reopen-Selector-After-Close", true);

        // Defaults to true when the config key is missing.
        if (reopenSelectorEnabled) {
            // Mark this vault as opened from selector so we can reopen on close
            holder.setOpenedFromSelector(true);
            plugin.getLogManager().debug("Vault #" + vaultData.getIdentifier().getVaultId() +
                    " opened from selector - will reopen GUI on close (config enabled)");
        } else {
            plugin.getLogManager().debug("Vault #" + vaultData.getIdentifier().getVaultId() +
                    " opened from selector - reopen GUI disabled by config");
        }

        // Get title from configuration
        String title;
        // Custom names are parsed as MiniMessage, then turned into section-sign text. After that,
        // '&' codes are translated as well.
        if (vaultData.hasCustomName()) {
            // Use custom name with MiniMessage format
            title = vaultData.getCustomName();
        } else {
            // Use configured default title
            title = plugin.getConfigManager().getConfig().getString("GUI-Strings.Vault-Title", "Vault #{vault}");
            title = title.replace("{vault}", String.valueOf(vaultData.getIdentifier().getVaultId()));
        }
        title = legacySerializer.serialize(miniMessage.deserialize(title));

        // Apply color codes
        title = ChatColor.translateAlternateColorCodes('&', title);

        // Ensure title doesn't exceed 32 characters
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }

        // Size comes from VaultData, not from the permission lookup used at load; a plain chest
        // needs a multiple of 9.
        Inventory inventory = Bukkit.createInventory(holder, vaultData.getSize(), title);

        // Load items
        inventory.setContents(vaultData.getContents());
        // Holder gets its inventory before opening so listeners can reach it at once.
        holder.setInventory(inventory);

        player.openInventory(inventory);

        plugin.getMessageManager().send(player, "opened-vault", placeholders);
    }
}
