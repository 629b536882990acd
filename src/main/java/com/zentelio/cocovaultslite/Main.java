/*
 * Bootstraps and tears down the vault plugin. onEnable preloads the NBT library, loads and merges
 * config, picks a YAML or JSON storage backend, starts two repeating checks, builds the vault
 * service, and wires it into the command and listeners. onDisable cancels those checks, loads any
 * unloaded vaults of online players, saves each synchronously and shuts the storage backend down.
 * The cocoVaults service is shared by both timers and by the shutdown path, and playerLastActivity
 * holds per-player timestamps that the inactivity check reads.
 */
package com.zentelio.cocovaultslite;

import com.zentelio.cocovaults.libs.nbtapi.NBT;
import com.zentelio.cocovaultslite.commands.CocoCommands;
import com.zentelio.cocovaultslite.config.ConfigLoader;
import com.zentelio.cocovaultslite.config.SplashX;
import com.zentelio.cocovaultslite.config.UpdateChecker;
import com.zentelio.cocovaultslite.config.VersionLoader;
import com.zentelio.cocovaultslite.converters.PlayerVaultsXConverter;
import com.zentelio.cocovaultslite.internal.LogManager;
import com.zentelio.cocovaultslite.listener.InventoryListener;
import com.zentelio.cocovaultslite.listener.PlayerConnectionListener;
import com.zentelio.cocovaultslite.plugin.CocoVaults;
import com.zentelio.cocovaultslite.storage.JSONStorageManager;
import com.zentelio.cocovaultslite.storage.StorageManager;
import com.zentelio.cocovaultslite.storage.YAMLStorageManager;
import com.zentelio.cocovaultslite.util.InventorySerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    public static String ConfigVersion = "2.1";
    public static String PluginVersion = "2.3-ALPHA";
    /**
     * Field initializers run in textual order, so logManager and configLoader must stay above the
     * fields that receive them, or those constructors get null.
     */
    public LogManager logManager = new LogManager(this);
    public InventorySerializer inventorySerializer = new InventorySerializer(this, logManager);
    public StorageManager storageManager;
    public ConfigLoader configLoader = new ConfigLoader(this, logManager, ConfigVersion, PluginVersion);
    public SplashX splashX = new SplashX(logManager, configLoader);
    public VersionLoader versionLoader = new VersionLoader(this, configLoader, logManager, ConfigVersion);
    public UpdateChecker updateChecker = new UpdateChecker(this, 118484);
    public CocoVaults cocoVaults;
    public PlayerVaultsXConverter pvConvert = new PlayerVaultsXConverter(this);
    public CocoCommands cocoCommands;
    public InventoryListener inventoryListener;
    public PlayerConnectionListener playerConnectionListener;
    public Map<UUID, Long> playerLastActivity = new HashMap<>();

    @Override
    public void onEnable() {
        long startMS = System.currentTimeMillis();
        logManager.header("CocoVaults Plugin Starting");

        // If the NBT library cannot load, the plugin disables itself before any config, storage or
        // task is touched.
        if (!NBT.preloadApi()) {
            logManager.warning("NBT-API failed to initialize, disabling plugin");
            getPluginLoader().disablePlugin(this);
            return;
        }

        // The config is loaded and defaults merged before initializeStorage, which reads the
        // storage mode from it.
        configLoader.reloadConfig();
        configLoader.mergeDefaultConfig();

        initializeStorage();
        // An unsupported storage mode has disabled the plugin; nothing else starts.
        if (!isEnabled()) return;

        // These timers reference cocoVaults before it is assigned below; that works because
        // synchronous scheduler tasks only run on the server thread after onEnable returns.
        startVaultPermissionCheckTask();
        startInactivityCheckTask();

        splashX.splash();
        versionLoader.versionTester();

        cocoVaults = new CocoVaults(this, configLoader, logManager, storageManager);
        cocoCommands = new CocoCommands(this, configLoader, cocoVaults, storageManager);
        inventoryListener = new InventoryListener(this, configLoader, cocoVaults, storageManager);
        playerConnectionListener = new PlayerConnectionListener(cocoVaults, configLoader, storageManager, logManager, this);

        getCommand("cocovaults").setExecutor(cocoCommands);

        getCommand("cocovaults").setTabCompleter(cocoCommands);
        Bukkit.getPluginManager().registerEvents(inventoryListener, this);
        Bukkit.getPluginManager().registerEvents(playerConnectionListener, this);

        // The check is a case-insensitive equality test, so any differing remote version, higher
        // or lower, prints the new-version notice.
        updateChecker.getVersion(version -> {
            if (this.getDescription().getVersion().equalsIgnoreCase(version)) {
                logManager.info("You are running the latest version of the plugin!");
            } else {
                logManager.logVoid("");
                logManager.info("New version available!");
                logManager.spigot("https://www.spigotmc.org/resources/118484/");
                logManager.polymart("https://polymart.org/product/6432/");
                logManager.modrinth("https://modrinth.com/plugin/cocovaults-lite");
                logManager.hangar("https://hangar.papermc.io/ExampleDev/CocoVaults-Lite");
                logManager.logVoid("");
            }
        });

        long stopMS = System.currentTimeMillis();
        int millis = (int) (stopMS - startMS);
        logManager.success("Plugin loaded in " + millis + "ms");
    }

    @Override
    public void onDisable() {
        logManager.header("CocoVaults Plugin Shutting Down");
        // Cancelling this plugin's timers first stops the inactivity and permission checks from
        // touching vaults while they are being saved.
        Bukkit.getScheduler().cancelTasks(this);

        // Vaults are only created when enabling got that far
        if (cocoVaults != null) {
            cocoVaults.shutdownExecutors();

            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();
                // Vaults not yet in memory are loaded with the player's current count and awaited
                // with join before the save. The exceptionally handler logs and returns null, so a
                // failed load does not throw from join and the save is still attempted.
                if (!cocoVaults.areVaultsLoaded(uuid)) {
                    int cantidad = cocoVaults.getPlayerVaultCount(uuid);
                    cocoVaults.loadVaultForPlayer(uuid, cantidad)
                            .exceptionally(ex -> {
                                logManager.error("Error cargando datos de " + player.getName(), ex);
                                return null;
                            })
                            .join();
                }
                // Each player is saved in its own try block, so one failure is logged and the loop
                // continues with the next player.
                try {
                    cocoVaults.saveVaultForPlayerSync(uuid);
                    logManager.info("Saved data for player UUID: " + uuid);
                } catch (Exception e) {
                    logManager.error("Failed to save data for UUID " + uuid, e);
                }
            }
        }

        // An unsupported mode leaves storageManager null; instanceof is false for null, so no
        // shutdown call is made. Only the JSON and YAML backends get a shutdown call.
        if (storageManager instanceof JSONStorageManager) {
            ((JSONStorageManager) storageManager).shutdown();
        } else if (storageManager instanceof YAMLStorageManager) {
            ((YAMLStorageManager) storageManager).shutdown();
        }

        logManager.success("Plugin disabled and all data saved");
    }

    /**
     * The mode match ignores case, so "yaml" or "Json" are accepted. Any other value disables the
     * plugin, which onEnable detects through isEnabled.
     */
    private void initializeStorage() {
        String mode = configLoader.getStorageMode();
        if (mode.equalsIgnoreCase("YAML")) {
            storageManager = new YAMLStorageManager(this, configLoader);
            logManager.info("Storage mode: YAML");
        } else if (mode.equalsIgnoreCase("JSON")) {
            storageManager = new JSONStorageManager(this, configLoader);
            logManager.info("Storage mode: JSON");
        } else {
            logManager.error("Unsupported storage mode: " + mode, "Storage mode not supported");
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void startInactivityCheckTask() {
        // Runs every 20 ticks after a 20-tick delay. Only players with an entry in
        // playerLastActivity are checked. For example, a last activity at 1,000 ms and a current
        // time of 11,000 ms give 10,000, which meets the 10-second threshold, so an open vault is
        // closed and the player is told why.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            long now = System.currentTimeMillis();
            for (Player p : Bukkit.getOnlinePlayers()) {
                UUID id = p.getUniqueId();
                if (playerLastActivity.containsKey(id)) {
                    if ((now - playerLastActivity.get(id)) >= 10_000 && cocoVaults.isPlayerViewingVault(p)) {
                        Bukkit.getScheduler().runTask(this, () -> {
                            p.closeInventory();
                            p.sendMessage(configLoader.getPrefixedMessage("Vault-Closed-Due-To-Inactivity"));
                        });
                    }
                }
            }
        }, 20L, 20L);
        logManager.info("Inactivity check task started");
    }

    private void startVaultPermissionCheckTask() {
        // Starts at once and repeats every 6000 ticks, five minutes at the normal 20 ticks per
        // second, recomputing each online player's vault count so permission changes take effect
        // without a relog.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                int count = cocoVaults.calculatePlayerVaultCount(p);
                cocoVaults.setPlayerVaultCount(p.getUniqueId(), count);
            }
        }, 0L, 6000L);
        logManager.info("Vault permission check task started");
    }
}
