/*
 * Bukkit plugin entry point that builds its managers in dependency order during enable: logging
 * first, then configuration (a failed load disables the plugin), then the serializer and storage.
 * Storage initialization returns a future, and the message, permission, blacklist, migration,
 * importer and update components, the /cv command and the listeners are created only after it
 * completes. A failure in that chain is logged and the plugin's disable is scheduled on the server
 * scheduler. On disable, storage shutdown is waited on before the final log line.
 */
package com.zentelio.lite.cocovaults4;

import com.zentelio.lite.cocovaults4.commands.CocoVaultsCommand;
import com.zentelio.lite.cocovaults4.commands.CocoVaultsTabCompleter;
import com.zentelio.lite.cocovaults4.importers.ImporterManager;
import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.UpdateChecker;
import com.zentelio.lite.cocovaults4.internal.blacklist.BlacklistManager;
import com.zentelio.lite.cocovaults4.internal.config.ConfigManager;
import com.zentelio.lite.cocovaults4.internal.messages.MessageManager;
import com.zentelio.lite.cocovaults4.internal.migration.MigrationManager;
import com.zentelio.lite.cocovaults4.internal.permissions.PermissionManager;
import com.zentelio.lite.cocovaults4.internal.serialization.SerializerFactory;
import com.zentelio.lite.cocovaults4.internal.storage.StorageManager;
import com.zentelio.lite.cocovaults4.listeners.VaultInventoryListener;
import com.zentelio.lite.cocovaults4.listeners.VaultSelectorListener;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;

import revxrsal.zapper.ZapperJavaPlugin;

public final class Main extends ZapperJavaPlugin {

    private static final String EXPECTED_CONFIG_VERSION = "4.0.2";
    private static final int SPIGOT_RESOURCE_ID = 118484;

    private LogManager logManager;
    private ConfigManager configManager;
    private SerializerFactory serializerFactory;
    private StorageManager storageManager;
    /**
     * These five fields and updateChecker stay null until storage initialization completes, and
     * stay null if it fails.
     */
    private MessageManager messageManager;
    private PermissionManager permissionManager;
    private MigrationManager migrationManager;
    private ImporterManager importerManager;
    private UpdateChecker updateChecker;
    private BlacklistManager blacklistManager;

    @Override
    public void onEnable() {
        // Captured before any setup, so the success log reports the total time, including the wait
        // for storage.
        long startTime = System.currentTimeMillis();

        this.logManager = new LogManager(this);
        logManager.info("Starting CocoVaults v" + getDescription().getVersion());

        this.configManager = new ConfigManager(this, logManager, EXPECTED_CONFIG_VERSION);
        // After a failed load the method returns, so storage is never built and onDisable sees a
        // null storageManager.
        if (!configManager.load()) {
            logManager.error("Could not load configuration.Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Only logged here. The mode is not passed on separately, because StorageManager receives
        // the whole config.
        String storageMode = configManager.getConfig().getString("Plugin-Settings.Storage-Mode", "JSON");
        logManager.info("Storage mode: " + storageMode);

        this.serializerFactory = new SerializerFactory(logManager);
        String serializationType = configManager.getConfig().getString("Plugin-Settings.Serialization-Type", "NBT");
        // Set before the factory is handed to StorageManager, so the manager starts with this
        // type. NBT is used when the key is missing.
        serializerFactory.setSerializationType(serializationType);

        this.storageManager = new StorageManager(this, logManager, configManager.getConfig(), serializerFactory);

        // The block runs only if the returned future completes normally, and it runs on whatever
        // thread completes that future.
        storageManager.initialize().thenRun(() -> {

            this.messageManager = new MessageManager(logManager, configManager.getConfig());
            this.permissionManager = new PermissionManager(logManager, configManager.getConfig());
            this.blacklistManager = new BlacklistManager(logManager, configManager.getConfig());
            this.migrationManager = new MigrationManager(this);
            this.importerManager = new ImporterManager(this);

            this.updateChecker = new UpdateChecker(this, SPIGOT_RESOURCE_ID);

            // registerListeners relies on storageManager, which is always set by this point.
            registerCommands();
            registerListeners();

            long endTime = System.currentTimeMillis();
            logManager.success("Plugin loaded successfully in " + (endTime - startTime) + "ms");

            // 40 ticks is about two seconds at the normal 20 ticks per second, so the update check
            // runs after startup has finished.
            Bukkit.getScheduler().runTaskLater(this, () -> updateChecker.checkForUpdates(), 40L);

        }).exceptionally(ex -> {
            // Reached when either initialize or the setup block above fails, because exceptionally
            // is chained after thenRun. ex may be a CompletionException wrapping the cause, in
            // which case the logged message names the wrapper.
            logManager.error("Error initializing storage: " + ex.getMessage());
            ex.printStackTrace();
            // The disable is queued onto the main server thread instead of being called directly
            // from this callback.
            getServer().getScheduler().runTask(this, () -> getServer().getPluginManager().disablePlugin(this));
            return null;
        });
    }

    @Override
    public void onDisable() {
        logManager.warning("Disabling CocoVaults...");

        if (storageManager != null) {
            try {

                // join blocks until the shutdown future finishes. A failure surfaces as an
                // unchecked CompletionException, which the catch below handles.
                storageManager.shutdown().join();
                logManager.success("Storage shutdown completed successfully");
            } catch (Exception e) {
                logManager.error("CRITICAL: Error during storage shutdown: " + e.getMessage());
                e.printStackTrace();

                try {
                    // Pauses half a second after a failed shutdown. An interrupt cuts the pause
                    // short, and the interrupt flag is restored.
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        logManager.info("Plugin disabled successfully.");
    }

    private void registerCommands() {
        // getCommand returns null when cv is not declared in the plugin description. In that case
        // no executor or completer is attached and nothing is logged.
        PluginCommand cvCommand = getCommand("cv");

        if (cvCommand != null) {
            cvCommand.setExecutor(new CocoVaultsCommand(this));
            cvCommand.setTabCompleter(new CocoVaultsTabCompleter(this));
            logManager.debug("Command /cv registered.");
        }
    }

    private void registerListeners() {

        VaultInventoryListener vaultInventoryListener = new VaultInventoryListener(this);
        getServer().getPluginManager().registerEvents(vaultInventoryListener, this);

        // Gives StorageManager the same listener instance that was just registered with the
        // server.
        storageManager.setVaultInventoryListener(vaultInventoryListener);

        logManager.debug("VaultInventoryListener registered and linked to StorageManager.");

        getServer().getPluginManager().registerEvents(new VaultSelectorListener(this), this);
        logManager.debug("VaultSelectorListener registered.");
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public MigrationManager getMigrationManager() {
        return migrationManager;
    }

    public ImporterManager getImporterManager() {
        return importerManager;
    }

    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }
}
