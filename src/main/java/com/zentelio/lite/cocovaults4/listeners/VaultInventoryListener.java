package com.zentelio.lite.cocovaults4.listeners;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.gui.VaultSelectorGUI;
import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.blacklist.BlacklistManager;
import com.zentelio.lite.cocovaults4.internal.messages.MessageManager;
import com.zentelio.lite.cocovaults4.internal.storage.StorageManager;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.lite.cocovaults4.internal.vault.VaultInventoryHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles inventory events for vault inventories
 * Manages item saving, blacklist checking, and viewer synchronization
 *
 * Features:
 * - Debounced async saves to avoid saving on every single click
 * - Automatic save scheduling with a fixed delay
 */
public class VaultInventoryListener implements Listener {

    private final Main plugin;
    private final LogManager logManager;
    private final MessageManager messageManager;
    private final StorageManager storageManager;
    private final BlacklistManager blacklistManager;

    // Debounced save system
    private final Map<VaultIdentifier, BukkitTask> pendingSaves = new ConcurrentHashMap<>();

    // Race condition prevention system
    private final Map<VaultIdentifier, BukkitTask> pendingClickTasks = new ConcurrentHashMap<>();
    /**
     * Holds a vault's identifier from its close until the close-time save completes. Post-click
     * tasks and debounced saves skip it, so a stale snapshot cannot overwrite the contents written
     * on close.
     */
    private final Set<VaultIdentifier> closingVaults = ConcurrentHashMap.newKeySet();

    /**
     * Delay before a debounced save, in server ticks. Every click or drag restarts it, so at 20
     * ticks per second the save runs 1s after the last edit.
     */
    private static final long SAVE_DELAY_TICKS = 20L;

    public VaultInventoryListener(Main plugin) {
        this.plugin = plugin;
        this.logManager = plugin.getLogManager();
        this.messageManager = plugin.getMessageManager();
        this.storageManager = plugin.getStorageManager();
        this.blacklistManager = plugin.getBlacklistManager();
    }

    /**
     * Runs at HIGH priority so cancellations made here are visible to MONITOR-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();

        if (!(holder instanceof VaultInventoryHolder)) return;
        // Cast assumes the clicker is a Player; a non-player HumanEntity here would throw
        // ClassCastException.
        Player player = (Player) event.getWhoClicked();
        VaultInventoryHolder vaultHolder = (VaultInventoryHolder) holder;
        VaultData vaultData = vaultHolder.getVaultData();

        ItemStack currentItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();
        // Raw slots below the top inventory's size belong to the vault; for a 27-slot vault, raw
        // slots 0..26 are vault slots and 27 upward are the player's inventory.
        InventoryAction action = event.getAction();

        // Check if action involves the VAULT inventory (not the player's inventory)
        boolean isPlacingInVault = event.getRawSlot() < inventory.getSize();

        // Each branch below cancels the click and returns early, so a blocked click never reaches
        // the save scheduling.
        if (isPlacingInVault) {
            // Block putting blacklisted items INTO vault
            if (cursorItem != null && blacklistManager.isBlacklisted(cursorItem)) {
                event.setCancelled(true);
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("material", cursorItem.getType().name());
                messageManager.send(player, "item-blacklisted", placeholders);
                return;
            }

            // Block shift-clicking blacklisted items INTO vault
            if (event.isShiftClick() && event.getRawSlot() >= inventory.getSize()) {
                if (currentItem != null && blacklistManager.isBlacklisted(currentItem)) {
                    event.setCancelled(true);
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("material", currentItem.getType().name());
                    messageManager.send(player, "item-blacklisted", placeholders);
                    return;
                }
            }

            // Block hotbar swapping blacklisted items INTO vault
            if (action == InventoryAction.HOTBAR_SWAP ||
                    action == InventoryAction.HOTBAR_MOVE_AND_READD) {
                // getHotbarButton() gives the 0..8 hotbar index pressed for a number-key swap;
                // that item moves into the clicked vault slot.
                ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                if (hotbarItem != null && blacklistManager.isBlacklisted(hotbarItem)) {
                    event.setCancelled(true);
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("material", hotbarItem.getType().name());
                    messageManager.send(player, "item-blacklisted", placeholders);
                    return;
                }
            }
        }

        // Block clicking blacklisted items in the player's own inventory
        if (!isPlacingInVault && currentItem != null && blacklistManager.isBlacklisted(currentItem)) {
            event.setCancelled(true);
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("material", currentItem.getType().name());
            messageManager.send(player, "item-blacklisted", placeholders);
            return;
        }

        // Schedule save atomically with cancellation tracking
        if (!event.isCancelled()) {
            VaultIdentifier vaultIdentifier = vaultData.getIdentifier();

            // Cancel any existing pending click task for this vault
            BukkitTask existingClickTask = pendingClickTasks.remove(vaultIdentifier);
            if (existingClickTask != null) {
                existingClickTask.cancel();
            }

            // Run on next tick so inventory is updated
            BukkitTask clickTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Remove task from tracking map
                pendingClickTasks.remove(vaultIdentifier);

                // Check if vault is closing before processing update
                if (closingVaults.contains(vaultIdentifier)) {
                    logManager.debug("Skipping post-click update for " + vaultIdentifier + " - vault is closing");
                    return;
                }

                // Snapshot must be taken a tick later: during the event the inventory still holds
                // the pre-click contents.
                vaultData.setContents(inventory.getContents());
                vaultData.setDirty(true);
                storageManager.getCache().markDirty(vaultData.getIdentifier());

                // Sync to other viewers
                VaultInventoryHolder.syncInventoryToViewers(vaultData.getIdentifier(), inventory);

                // Schedule debounced save instead of immediate save
                scheduleDebouncedSave(vaultData);
            }, 1L);

            // Track the new task
            pendingClickTasks.put(vaultIdentifier, clickTask);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();

        if (!(holder instanceof VaultInventoryHolder)) return;
        // Same Player cast assumption as in onInventoryClick.
        Player player = (Player) event.getWhoClicked();
        VaultInventoryHolder vaultHolder = (VaultInventoryHolder) holder;
        VaultData vaultData = vaultHolder.getVaultData();

        // Check if dragging into the vault inventory
        boolean isDraggingIntoVault = false;
        // A drag touching even one vault slot counts as entering the vault, even if most slots are
        // in the player inventory.
        for (int slot : event.getRawSlots()) {
            if (slot < inventory.getSize()) {
                isDraggingIntoVault = true;
                break;
            }
        }

        if (isDraggingIntoVault) {
            // getOldCursor() is the stack being spread, since the cursor may already be reduced
            // during the event.
            ItemStack draggedItem = event.getOldCursor();
            if (draggedItem != null && blacklistManager.isBlacklisted(draggedItem)) {
                event.setCancelled(true);
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("material", draggedItem.getType().name());
                messageManager.send(player, "item-blacklisted", placeholders);
                return;
            }
        }

        // Schedule save atomically with cancellation tracking
        if (!event.isCancelled()) {
            VaultIdentifier vaultIdentifier = vaultData.getIdentifier();

            // Cancel any existing pending click task for this vault
            BukkitTask existingClickTask = pendingClickTasks.remove(vaultIdentifier);
            if (existingClickTask != null) {
                existingClickTask.cancel();
            }

            // Run on next tick
            BukkitTask clickTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Remove task from tracking map
                pendingClickTasks.remove(vaultIdentifier);

                // Check if vault is closing before processing update
                if (closingVaults.contains(vaultIdentifier)) {
                    logManager.debug("Skipping post-drag update for " + vaultIdentifier + " - vault is closing");
                    return;
                }

                vaultData.setContents(inventory.getContents());
                vaultData.setDirty(true);
                storageManager.getCache().markDirty(vaultData.getIdentifier());

                // Sync to other viewers
                VaultInventoryHolder.syncInventoryToViewers(vaultData.getIdentifier(), inventory);

                // Schedule debounced save instead of immediate save
                scheduleDebouncedSave(vaultData);
            }, 1L);

            // Track the new task
            pendingClickTasks.put(vaultIdentifier, clickTask);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();

        if (!(holder instanceof VaultInventoryHolder)) return;
        Player player = (Player) event.getPlayer();
        VaultInventoryHolder vaultHolder = (VaultInventoryHolder) holder;
        VaultData vaultData = vaultHolder.getVaultData();

        VaultIdentifier vaultIdentifier = vaultData.getIdentifier();

        // Marked before cancelling tasks so that a task already running on this tick sees the flag
        // and skips its update.
        closingVaults.add(vaultIdentifier);

        BukkitTask pendingClickTask = pendingClickTasks.remove(vaultIdentifier);
        if (pendingClickTask != null) {
            pendingClickTask.cancel();
            logManager.debug("Cancelled pending click task for " + vaultIdentifier + " on close");
        }

        // Cancel any pending debounced save since we'll save immediately
        cancelPendingSave(vaultIdentifier);

        // VALIDATION: Check for blacklisted items one final time before save
        ItemStack[] contents = inventory.getContents();
        List<ItemStack> blacklistedItems = new ArrayList<>();
        List<Integer> blacklistedSlots = new ArrayList<>();
        boolean removedItems = false;

        // Blacklisted stacks are nulled in the copy and written back before the save, so the saved
        // contents never include them.
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && blacklistManager.isBlacklisted(contents[i])) {
                blacklistedItems.add(contents[i]);
                blacklistedSlots.add(i);
                contents[i] = null;  // Remove from vault contents
                removedItems = true;
            }
        }

        // If we removed items, update the inventory before saving
        if (removedItems) {
            inventory.setContents(contents);
        }

        vaultData.setContents(inventory.getContents());
        vaultData.setDirty(true);

        // Unregister from viewer tracking
        vaultHolder.unregisterVault();

        // Check if we should reopen selector before async operation
        boolean shouldReopenSelector = vaultHolder.wasOpenedFromSelector();

        // Save vault and only return blacklisted items on SUCCESS
        storageManager.saveVault(vaultData).whenComplete((result, ex) -> {
            // Cleared whether the save fails or succeeds, so later clicks on the vault work again.
            closingVaults.remove(vaultIdentifier);

            // Completion may run off the main thread; Bukkit player and inventory calls are moved
            // back to the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (ex != null) {
                    logManager.error("CRITICAL: Error saving vault on close: " + ex.getMessage());
                    logManager.error("Vault: " + vaultIdentifier);
                    ex.printStackTrace();

                    // Items were already removed from vault inventory, but we DON'T return them
                    if (!blacklistedItems.isEmpty()) {
                        logManager.error("Rolling back blacklisted item returns due to save failure for " + vaultIdentifier);
                    }
                } else {
                    // Save succeeded - now safe to return blacklisted items
                    logManager.debug("Vault saved on close: " + vaultIdentifier);

                    // Return and notify about blacklisted items
                    for (ItemStack blacklistedItem : blacklistedItems) {
                        // addItem returns stacks that did not fit; those are dropped at the
                        // player's feet instead of being lost.
                        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(blacklistedItem);
                        if (!leftover.isEmpty()) {
                            for (ItemStack item : leftover.values()) {
                                player.getWorld().dropItemNaturally(player.getLocation(), item);
                            }
                        }

                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("material", blacklistedItem.getType().name());
                        messageManager.send(player, "item-blacklisted", placeholders);
                    }
                }

                // Reopen selector GUI if vault was opened from it
                if (shouldReopenSelector) {
                    VaultSelectorGUI gui = new VaultSelectorGUI(plugin, player);
                    gui.open();
                    logManager.debug("Reopened selector GUI for " + player.getName() +
                            " after closing vault #" + vaultData.getIdentifier().getVaultId());
                }

                // Check if other viewers exist
                int viewerCount = VaultInventoryHolder.getViewerCount(vaultIdentifier);

                // Chooses which message to send: other players still have the vault open, or it is
                // now fully closed.
                if (viewerCount > 0) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("vault", String.valueOf(vaultIdentifier.getVaultId()));
                    placeholders.put("viewers", String.valueOf(viewerCount));
                    messageManager.send(player, "vault-still-open", placeholders);
                } else {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("vault", String.valueOf(vaultIdentifier.getVaultId()));
                    messageManager.send(player, "closed-vault", placeholders);
                }

                logManager.debug("Player " + player.getName() + " closed vault " + vaultIdentifier +
                        " (viewers remaining: " + viewerCount + ")");
            });
        });
    }

    /**
     * Schedule a debounced save task
     * Cancels any pending save for this vault and schedules a new one
     *
     * This avoids a separate save for every clustered slot action (e.g., shift-clicking
     * multiple items).
     *
     * @param vaultData The vault to save
     */
    private void scheduleDebouncedSave(VaultData vaultData) {
        // Must run on the main thread: it is only called from the one-tick follow-up task.
        VaultIdentifier identifier = vaultData.getIdentifier();

        // Double-check vault isn't closing
        if (closingVaults.contains(identifier)) {
            logManager.debug("Skipping debounced save for " + identifier + " - vault is closing");
            return;
        }

        // Cancel existing pending save if present
        BukkitTask existingTask = pendingSaves.get(identifier);
        if (existingTask != null) {
            existingTask.cancel();
            logManager.debug("Cancelled previous pending save for " + identifier);
        }

        // Schedule new save; the task knows itself so that it removes only its own map entry.
        BukkitTask[] self = new BukkitTask[1];
        BukkitTask newTask = Bukkit.getScheduler().runTaskLaterAsynchronously(
                plugin,
                () -> {
                    try {
                        storageManager.saveVault(vaultData).join();
                        logManager.debug("Debounced save completed for " + identifier);
                    } catch (Exception e) {
                        logManager.error("Error in debounced save for " + identifier + ": " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Remove from pending saves, unless a newer save has taken its place
                        pendingSaves.remove(identifier, self[0]);
                    }
                },
                SAVE_DELAY_TICKS
        );

        // Stored after scheduling; the async task may finish before this put, leaving a finished
        // task in the map.
        self[0] = newTask;
        pendingSaves.put(identifier, newTask);
        logManager.debug("Scheduled debounced save for " + identifier + " (delay: " +
                (SAVE_DELAY_TICKS / 20.0) + "s)");
    }

    /**
     * Cancel a pending save task for a vault
     * Used when vault needs to be saved immediately (e.g., on close)
     *
     * @param identifier The vault identifier
     */
    private void cancelPendingSave(VaultIdentifier identifier) {
        // Remove-then-cancel keeps the map and scheduler in step. An identifier with no pending
        // save is a no-op.
        BukkitTask task = pendingSaves.remove(identifier);
        if (task != null) {
            task.cancel();
            logManager.debug("Cancelled pending save for " + identifier);
        }
    }

    /**
     * Immediately flush all pending saves to disk
     *
     * This method blocks until all saves are complete
     */
    public void flushPendingSaves() {
        // Blocking: each save is joined on the calling thread, one after another.
        if (pendingSaves.isEmpty()) {
            return;
        }

        logManager.warning("Flushing " + pendingSaves.size() + " pending debounced saves...");

        // Cancel all pending tasks and save immediately
        for (Map.Entry<VaultIdentifier, BukkitTask> entry : pendingSaves.entrySet()) {
            VaultIdentifier identifier = entry.getKey();
            BukkitTask task = entry.getValue();

            // Cancel the scheduled task
            task.cancel();

            // Get the current vault data from cache
            try {
                // Saves the cached VaultData for the identifier, not the object captured by the
                // cancelled task. An identifier missing from the cache is skipped without saving.
                VaultData vaultData = storageManager.getCache().get(identifier);
                if (vaultData != null) {
                    // Block until the save completes
                    storageManager.saveVault(vaultData).join();
                    logManager.debug("Flushed pending save for " + identifier);
                }
            } catch (Exception e) {
                logManager.error("Error flushing pending save for " + identifier + ": " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Errors do not stop the loop; every entry is attempted, then the whole map is cleared.
        pendingSaves.clear();
        logManager.success("All pending saves flushed successfully");
    }

    /**
     * Flush pending saves for a specific player only
     * Saves only that player's vaults without affecting other players
     *
     * @param playerUUID The player's UUID
     * @return CompletableFuture that completes when all saves are done
     */
    public CompletableFuture<Void> flushPendingPlayerSaves(UUID playerUUID) {
        // Runs on the common ForkJoin pool, so each join blocks that worker, not the caller.
        return CompletableFuture.runAsync(() -> {
            // Find all pending saves for this player
            List<VaultIdentifier> playerPendingSaves = new ArrayList<>();
            for (VaultIdentifier identifier : pendingSaves.keySet()) {
                if (identifier.getPlayerUUID().equals(playerUUID)) {
                    playerPendingSaves.add(identifier);
                }
            }

            if (playerPendingSaves.isEmpty()) {
                logManager.debug("No pending saves for player " + playerUUID);
                return;
            }

            logManager.debug("Flushing " + playerPendingSaves.size() + " pending saves for player " + playerUUID);

            // Cancel and save each pending task for this player
            for (VaultIdentifier identifier : playerPendingSaves) {
                // remove() returning null means another path took the entry first, so the save is
                // not repeated here.
                BukkitTask task = pendingSaves.remove(identifier);
                if (task != null) {
                    task.cancel();

                    // Get the current vault data from cache and save it
                    try {
                        VaultData vaultData = storageManager.getCache().get(identifier);
                        if (vaultData != null) {
                            storageManager.saveVault(vaultData).join();
                            logManager.debug("Flushed pending save for " + identifier);
                        }
                    } catch (Exception e) {
                        logManager.error("Error flushing pending save for " + identifier + ": " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            logManager.debug("Pending saves flushed for player " + playerUUID);
        });
    }
}
