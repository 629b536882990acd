/*
 * Loads a player's vaults off the main thread shortly after they join, with one retry, and saves
 * then clears them when they quit or are kicked. The join handler schedules loadPlayerData after
 * LOAD_DELAY_TICKS. That method skips loading when loaded vaults are still valid in the cache;
 * otherwise it clears the caches under the player's lock and calls loadVaultForPlayer. A failed
 * load is retried once a second later, and a second failure tells the player on the main thread.
 * On disconnect the save runs synchronously, and caches are cleared only after it succeeds.
 */
package com.zentelio.cocovaultslite.listener;

import com.zentelio.cocovaultslite.Main;
import com.zentelio.cocovaultslite.config.ConfigLoader;
import com.zentelio.cocovaultslite.internal.LogManager;
import com.zentelio.cocovaultslite.plugin.CocoVaults;
import com.zentelio.cocovaultslite.storage.StorageManager;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerConnectionListener implements Listener {

    private final CocoVaults cocoVaults;
    private final ConfigLoader configLoader;
    private final StorageManager storageManager;
    private final LogManager logManager;
    private final Main plugin;

    /**
     * 10 ticks is half a second at the standard 20 ticks per second.
     */
    private static final long LOAD_DELAY_TICKS = 10L;

    public PlayerConnectionListener(CocoVaults cocoVaults,
                                  ConfigLoader configLoader,
                                  StorageManager storageManager,
                                  LogManager logManager,
                                  Main plugin) {
        this.cocoVaults = cocoVaults;
        this.configLoader = configLoader;
        this.storageManager = storageManager;
        this.logManager = logManager;
        this.plugin = plugin;
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The Player object is captured, so loadPlayerData re-checks isOnline when the task
        // actually runs.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> loadPlayerData(player), LOAD_DELAY_TICKS);
    }
    
    private void loadPlayerData(Player player) {
        if (!player.isOnline()) return;
        
        UUID playerUUID = player.getUniqueId();
        ReentrantLock lock = cocoVaults.getLockForPlayer(playerUUID);
        
        // Checked before taking the lock. For example, a player whose disconnect save failed still
        // has cached vaults, and if they rejoin those can be reused instead of reloaded.
        if (cocoVaults.areVaultsLoaded(playerUUID) && cocoVaults.isCacheValid(playerUUID)) {
            logManager.info("Using cached data for " + player.getName());
            return;
        }
        
        lock.lock();
        try {
            cocoVaults.clearPlayerCaches(playerUUID);
        } finally {
            lock.unlock();
        }
        
        cocoVaults.loadVaultForPlayer(player)
            .thenRun(() -> logManager.info("Loaded vault data for " + player.getName()))
            .exceptionally(ex -> {
                logManager.error("Error loading vaults for " + player.getName(), ex.getMessage());
                if (player.isOnline()) {
                    // 20 ticks is one second. Only retryLoadPlayerData follows, and it does not
                    // schedule another attempt.
                    Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> retryLoadPlayerData(player), 20L);
                }
                return null;
            });
    }

    private void retryLoadPlayerData(Player player) {
        if (!player.isOnline()) return;

        logManager.warning("Retrying to load data for " + player.getName() + "...");
        cocoVaults.loadVaultForPlayer(player)
            .thenRun(() -> logManager.success("Data loaded successfully on retry for " + player.getName()))
            .exceptionally(ex -> {
                logManager.error("Final failure loading data for " + player.getName(), "Player may have inconsistent data: " + ex.getMessage());
                if (player.isOnline()) {
                    // The chat message is moved onto the main thread with runTask rather than sent
                    // from the callback's thread.
                    Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage("§c[CocoVaults] §fThere was a problem loading your vaults. Please reconnect or contact an administrator."));
                }
                return null;
            });
    }
    
    /**
     * MONITOR runs after all other listeners have handled the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        handlePlayerDisconnect(event.getPlayer(), "quit");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerKick(PlayerKickEvent event) {
        // A kick that another plugin cancelled leaves the player online, so nothing is saved or
        // cleared.
        if (event.isCancelled()) return;
        handlePlayerDisconnect(event.getPlayer(), "kick");
    }

    private void handlePlayerDisconnect(Player player, String reason) {
        UUID uuid = player.getUniqueId();
        // Nothing is saved when vaults never loaded, for example when the player leaves before the
        // delayed load finished.
        if (!cocoVaults.areVaultsLoaded(uuid)) {
            logManager.info("No data to save for " + player.getName() + " (" + reason + ")");
            return;
        }

        logManager.info("Saving data of " + player.getName() + " due to " + reason + "...");
        try {
            cocoVaults.saveVaultForPlayerSync(uuid);
            // Skipped when the save throws, which keeps the data in memory.
            cocoVaults.clearPlayerCaches(uuid);
            logManager.success("Save successful for " + player.getName());
        } catch (Exception ex) {
            logManager.error("Critical error saving data of " + player.getName(), "Cause: " + ex.getMessage() + ". Data will remain cached for recovery.");
        }
    }
}
