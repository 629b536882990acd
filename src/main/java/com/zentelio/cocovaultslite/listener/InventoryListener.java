/*
 * Guards vault inventories against blacklisted items, passes GUI menu clicks to cocoVaults, keeps
 * each owner's cached vault array pointing at the inventories being edited, and saves vaults when
 * they close. Every handler first stamps the player's last-activity time. Cache writes run under
 * the ReentrantLock that cocoVaults hands out for the vault owner's UUID. That is the inventory
 * owner for admin views and the acting player otherwise. Nested acquisition of the same lock on
 * one thread is allowed because the lock is reentrant. On close, a player's own vault is written
 * to the cache and then saved on an async task. An admin's view is saved synchronously, after
 * which the owner's vaults are reloaded if they are online or their caches are cleared if not.
 */
package com.zentelio.cocovaultslite.listener;

import com.zentelio.cocovaultslite.Main;
import com.zentelio.cocovaultslite.config.ConfigLoader;
import com.zentelio.cocovaultslite.plugin.CocoVaults;
import com.zentelio.cocovaultslite.storage.StorageManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryListener implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private final CocoVaults cocoVaults;
    private final StorageManager storageManager;

    public InventoryListener(Main main, ConfigLoader configLoader, CocoVaults cocoVaults, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.cocoVaults = cocoVaults;
        this.storageManager = storageManager;
    }
    
    /**
     * Callers pass the vault owner's UUID rather than always the acting player's, so an admin
     * editing another player's vault contends for the owner's lock.
     */
    private ReentrantLock getLock(UUID playerUUID) {
        return cocoVaults.getLockForPlayer(playerUUID);
    }

    /**
     * LOWEST priority makes this run before other listeners; opening an inventory only counts as
     * activity.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        Player player = (Player) event.getPlayer();
        updatePlayerLastActivity(player);
    }

    /**
     * Checks run in a fixed order, each able to cancel and stop: GUI menus, shift-clicks into a
     * vault, direct placements into a vault, and finally routing to the GUI or vault click
     * handlers.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        updatePlayerLastActivity(player);

        Inventory clickedInventory = event.getClickedInventory();
        if (clickedInventory == null) {
            return;
        }

        // The click is cancelled before delegating, so nothing can be taken from or put into a
        // menu whatever the delegate does.
        if (cocoVaults.isGuiInventory(clickedInventory)) {
            event.setCancelled(true);
            cocoVaults.handleInventoryClick(event);
            return;
        }

        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            ItemStack currentItem = event.getCurrentItem();
            if (currentItem != null) {
                // A shift-click sends the item to the other half of the view. For example,
                // shift-clicking in the bottom player inventory targets the top inventory, which
                // is the vault when one is open.
                Inventory destinationInventory = clickedInventory.equals(event.getView().getTopInventory())
                        ? event.getView().getBottomInventory()
                        : event.getView().getTopInventory();

                if (cocoVaults.isVault(destinationInventory) && cocoVaults.isItemBlacklisted(currentItem)) {
                    event.setCancelled(true);
                    String blacklistedMsg = configLoader.getPrefixedMessage("Blacklisted-Item");
                    if (blacklistedMsg != null) player.sendMessage(blacklistedMsg);
                    return;
                }
            }
        }
        
        if (cocoVaults.isVault(clickedInventory)) {
            ItemStack itemToCheck = null;

            // Chooses the stack that would end up in the vault. Placements and swaps use the
            // cursor, number-key swaps use the player's hotbar slot, and any other action uses the
            // stack in the clicked slot.
            switch (event.getAction()) {
                case PLACE_ALL:
                case PLACE_ONE:
                case PLACE_SOME:
                case SWAP_WITH_CURSOR:
                    itemToCheck = event.getCursor();
                    break;
                case HOTBAR_SWAP:
                    int hotbarButton = event.getHotbarButton();
                    // Only 0 to 8 is passed to getItem, so a click without a number key never
                    // indexes the player inventory.
                    if (hotbarButton >= 0 && hotbarButton < 9) {
                        itemToCheck = player.getInventory().getItem(hotbarButton);
                    }
                    break;
                default:
                    if (event.getCurrentItem() != null) {
                        itemToCheck = event.getCurrentItem();
                    }
                    break;
            }

            if (itemToCheck != null && cocoVaults.isItemBlacklisted(itemToCheck)) {
                event.setCancelled(true);
                String blacklisted = configLoader.getPrefixedMessage("Blacklisted-Item");
                if (blacklisted != null) player.sendMessage(blacklisted);
                return;
            }
        }

        // Reached only when no blacklist check cancelled the click. Vault GUIs are cancelled and
        // delegated, while vault contents go through handleVaultClick, which refreshes the cache.
        if (cocoVaults.isPluginInventory(clickedInventory)) {
            if (cocoVaults.isVaultGUI(clickedInventory)) {
                event.setCancelled(true);
                cocoVaults.handleInventoryClick(event);
            } else if (cocoVaults.isVault(clickedInventory)) {
                handleVaultClick(event, player, clickedInventory);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        updatePlayerLastActivity(player);

        // Every slot touched by the drag is checked. A single vault slot combined with a
        // blacklisted stack cancels the whole drag, and getOldCursor is the stack held before the
        // drag began.
        for (int rawSlot : event.getRawSlots()) {
            Inventory affectedInventory = event.getView().getInventory(rawSlot);
            if (cocoVaults.isVault(affectedInventory)) {
                ItemStack newItem = event.getOldCursor();
                if (newItem != null && cocoVaults.isItemBlacklisted(newItem)) {
                    event.setCancelled(true);
                    String blacklisted = configLoader.getPrefixedMessage("Blacklisted-Item");
                    if (blacklisted != null) player.sendMessage(blacklisted);
                    return;
                }
            }
        }

        // Refreshes the cache entry for the top inventory when it is a vault. The owner is
        // resolved the same way as in handleVaultClick.
        Inventory inventory = event.getInventory();
        if (cocoVaults.isVault(inventory)) {
            UUID ownerUUID = cocoVaults.isAdminInventory(inventory) ?
                    cocoVaults.getInventoryOwner(inventory) :
                    player.getUniqueId();

            ReentrantLock lock = getLock(ownerUUID);
            lock.lock();
            try {
                updateCacheWithSingleInventory(ownerUUID, inventory);
            } finally {
                lock.unlock();
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        Inventory closedInventory = event.getInventory();
        
        if (cocoVaults.isVaultGUI(closedInventory)) {
            // Leaving the vault GUI drops the remembered page for this player.
            cocoVaults.playerCurrentPages.remove(playerUUID);
        }

        updatePlayerLastActivity(player);
        
        // This lock is the closing player's. The admin branch takes the owner's lock as well
        // inside handleAdminVaultClose, so an admin close holds both.
        ReentrantLock lock = getLock(playerUUID);
        lock.lock();
        try {
            // A vault opened through the GUI is saved even if the closed inventory is not itself
            // recognised as a vault. An admin's view of another player's vault, which also counts
            // as a vault, takes the admin path below so it is saved for its owner.
            if (!cocoVaults.isAdminInventory(closedInventory)
                    && (cocoVaults.isVault(closedInventory) || cocoVaults.isGuiOpenedVault(playerUUID))) {
                handleVaultClose(playerUUID, closedInventory, player);
                cocoVaults.removeOpenedVault(player);
            } else if (cocoVaults.isAdminInventory(closedInventory)) {
                UUID ownerUUID = cocoVaults.getInventoryOwner(closedInventory);
                int vaultNumber = cocoVaults.getVaultNumber(closedInventory);
                // getVaultNumber returns -1 when the inventory has no vault number, and without an
                // owner or number there is nowhere to save to.
                if (ownerUUID != null && vaultNumber != -1) {
                    handleAdminVaultClose(ownerUUID, closedInventory, vaultNumber, player);
                } else {
                    main.logManager.warning("Failed to save admin inventory: owner or vault number not found");
                }
                cocoVaults.removeOpenedAdminVault(player, closedInventory);
            }
        } finally {
            lock.unlock();
        }

        // Feedback is given only for vaults, and an inventory that is both a vault GUI and an
        // admin view gets none.
        if ((!cocoVaults.isVaultGUI(closedInventory) && cocoVaults.isVault(closedInventory)) ||
            (!cocoVaults.isAdminInventory(closedInventory) && cocoVaults.isVault(closedInventory))) {
            // The sound name comes from config. An unknown name makes Sound.valueOf throw
            // IllegalArgumentException, which is dropped so the saved message is still sent.
            String closeSoundName = configLoader.getSettings().getString("Misc-Settings.Close-Sound", "BLOCK_ENDER_CHEST_CLOSE");
            try {
                player.playSound(player.getLocation(), Sound.valueOf(closeSoundName), 1.0f, 1.0f);
            } catch (IllegalArgumentException ignored) {}
            
            String saved = configLoader.getPrefixedMessage("Saved-Vault");
            if (saved != null) player.sendMessage(saved);
        }

        boolean reopenMainGUI = configLoader.getSettings().getBoolean("Misc-Settings.Close-Opens-Main-GUI", false);
        if (reopenMainGUI && cocoVaults.isVault(closedInventory)) {
            // Reopening is deferred to a later tick instead of running inside the close event. The
            // online check covers a player who disconnected in between.
            Bukkit.getScheduler().runTask(main, () -> {
                if (player.isOnline()) {
                    cocoVaults.openVaultGUI(player, 1);
                }
            });
        }

        // The closed vault leaves the tracking collections, which would otherwise grow with
        // every open.
        if (cocoVaults.isVault(closedInventory)) cocoVaults.removeOpenedAdminVault(player, closedInventory);
    }
    
    /**
     * Both the slot stack and the cursor are checked, so taking a blacklisted item out is
     * cancelled as well as putting one in. Otherwise the cache is pointed at this Inventory
     * object, so later changes to it are visible through the cache.
     */
    private void handleVaultClick(InventoryClickEvent event, Player player, Inventory clickedInventory) {
        ItemStack currentItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();
        if ((currentItem != null && cocoVaults.isItemBlacklisted(currentItem)) ||
            (cursorItem != null && cocoVaults.isItemBlacklisted(cursorItem))) {
            event.setCancelled(true);
            String blacklisted = configLoader.getPrefixedMessage("Blacklisted-Item");
            if (blacklisted != null) player.sendMessage(blacklisted);
            return;
        }
        
        UUID ownerUUID = cocoVaults.isAdminInventory(clickedInventory) ? 
            cocoVaults.getInventoryOwner(clickedInventory) : 
            player.getUniqueId();
        
        ReentrantLock lock = getLock(ownerUUID);
        lock.lock();
        try {
            updateCacheWithSingleInventory(ownerUUID, clickedInventory);
        } finally {
            lock.unlock();
        }
    }


    /**
     * The vault index comes from openedVaults. Without an entry nothing is cached or saved. With
     * one, the cache is updated under the lock, and the save runs later on another thread that
     * reads closedInventory at that time.
     */
    private void handleVaultClose(UUID playerUUID, Inventory closedInventory, Player player) {
        ReentrantLock lock = getLock(playerUUID);
        lock.lock();
        try {
            Integer vaultIndex = cocoVaults.openedVaults.get(playerUUID);
            if (vaultIndex != null) {
                // Unboxed once so the bounds check and the async task use the same int.
                final int finalI = vaultIndex;
                Inventory[] vaults = cocoVaults.getPlayerVaults(playerUUID);
                if (vaults != null && finalI >= 0 && finalI < vaults.length) {
                    vaults[finalI] = closedInventory;
                    cocoVaults.updateCache(playerUUID, vaults);
                }
                
                // Save failures are logged inside the task and never reach the close handler.
                Bukkit.getScheduler().runTaskAsynchronously(main, () -> {
                    ItemStack vaultIcon = cocoVaults.getVaultIcon(playerUUID, finalI);
                    storageManager.loadVaultNameSync(playerUUID, finalI);
                    
                    try {
                        storageManager.saveVaultDataSync(playerUUID, finalI, closedInventory, vaultIcon);
                    } catch (Exception e) {
                        main.logManager.error("Synchronous save error", e);
                    }
                });
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The save runs synchronously on the calling thread under the owner's lock. The cache, the
     * vault lock, the expiry task and the owner message are touched only after a successful save.
     * The reload or cache clear at the end runs either way.
     */
    public void handleAdminVaultClose(UUID ownerUUID, Inventory closedInventory, int vaultNumber, Player admin) {
        ReentrantLock lock = getLock(ownerUUID);
        lock.lock();
        try {
            boolean saveSuccess = false;
            
            ItemStack vaultIcon = cocoVaults.getVaultIcon(ownerUUID, vaultNumber);
            storageManager.loadVaultNameSync(ownerUUID, vaultNumber);
            try {
                storageManager.saveVaultDataSync(ownerUUID, vaultNumber, closedInventory, vaultIcon);
                saveSuccess = true;
            } catch (Exception e) {
                main.logManager.error("Admin vault save error", e);
            }
            
            if (saveSuccess) {
                Inventory[] vaults = cocoVaults.getPlayerVaults(ownerUUID);
                if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
                    vaults[vaultNumber] = closedInventory;
                    cocoVaults.updateCache(ownerUUID, vaults);
                }

                // The empty fallbacks make both removals no-ops when the owner has no lock or
                // expiry entry.
                cocoVaults.lockedVaults.getOrDefault(ownerUUID, Collections.emptySet()).remove(vaultNumber);
                ScheduledFuture<?> task = cocoVaults.lockExpirations.getOrDefault(ownerUUID, new ConcurrentHashMap<>()).remove(vaultNumber);
                if (task != null) {
                    // false lets an expiry already running finish but stops one still pending.
                    task.cancel(false); 
                }

                Player owner = Bukkit.getPlayer(ownerUUID);
                if (owner != null && owner.isOnline()) {
                     String msg = configLoader.getPrefixedMessage("Vault-Updated-By-Admin");
                     if (msg != null) owner.sendMessage(msg);
                }
            } else {
                String errorMsg = configLoader.getPrefixedMessage("Admin-Save-Error");
                if (errorMsg != null) admin.sendMessage(errorMsg);
            }
            
            // An online owner gets fresh data from storage. For an offline owner the caches are
            // cleared so the next load reads what was just stored.
            Player ownerOnline = Bukkit.getPlayer(ownerUUID);
            if (ownerOnline != null && ownerOnline.isOnline()) {
                cocoVaults.loadVaultForPlayer(ownerOnline)
                    .thenRun(() -> admin.sendMessage("§aVaults reloaded for " + ownerOnline.getName()))
                    .exceptionally(ex -> {
                        main.logManager.error("Error reloading vaults", ex);
                        return null;
                    });
            } else {
                cocoVaults.clearPlayerCaches(ownerUUID);
            }
        } catch (Exception e) {
             main.logManager.error("Critical admin vault save error for player " + ownerUUID, e);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * The array from getCachedVaults is preferred, with getPlayerVaults as the fallback. The slot
     * is the inventory's own vault number, or the openedVaults index when that is -1. For example,
     * number -1 with opened index 2 writes slot 2, and an index past the array end changes
     * nothing.
     */
    private void updateCacheWithSingleInventory(UUID playerUUID, Inventory inventory) {
        ReentrantLock lock = getLock(playerUUID);
        lock.lock();
        try {
            Inventory[] vaults = cocoVaults.getCachedVaults(playerUUID);
            if (vaults == null) {
                vaults = cocoVaults.getPlayerVaults(playerUUID);
            }
            
            if (vaults != null) {
                Integer vaultIndex = cocoVaults.openedVaults.get(playerUUID);
                int inventoryNumber = cocoVaults.getVaultNumber(inventory);
                
                int targetIndex = (inventoryNumber != -1) ? inventoryNumber : (vaultIndex != null ? vaultIndex : -1);

                if (targetIndex != -1 && targetIndex < vaults.length) {
                    vaults[targetIndex] = inventory;
                    cocoVaults.updateCache(playerUUID, vaults);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores wall-clock milliseconds per UUID in the map shared on main.
     */
    private void updatePlayerLastActivity(Player player) {
        main.playerLastActivity.put(player.getUniqueId(), System.currentTimeMillis());
    }
}
