/*
 * Loads Settings.yml from the plugin data folder into a comment-preserving YamlFile, repairing or
 * upgrading the file on the way. load runs its steps in order: it writes the bundled default when
 * no file exists, and replaces a file that fails ConfigValidator. It then checks Plugin-Version
 * against the jar version and Config-Version against the expected version, backing up and
 * migrating where needed. Each early exit reloads config from disk, so getConfig reflects the file
 * that step left behind. getConfig returns null until load has run.
 */
package com.zentelio.lite.cocovaults4.internal.config;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.utils.FileUtils;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.io.File;
import java.io.InputStream;

import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;
    private final LogManager logManager;
    private final String expectedConfigVersion;
    /**
     * Replaced on every load path, and null until load first creates it.
     */
    private YamlFile config;
    private File configFile;

    public ConfigManager(JavaPlugin plugin, LogManager logManager, String expectedConfigVersion) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.expectedConfigVersion = expectedConfigVersion;
    }

    /**
     * Load and validate the configuration file.
     * Creates a new config if it doesn't exist or recreates it if corrupted.
     *
     * @return true if the configuration was loaded successfully
     */
    public boolean load() {
        try {
            configFile = new File(plugin.getDataFolder(), "Settings.yml");

            // Case 1: File doesn't exist - create it for the first time
            if (!configFile.exists()) {
                logManager.info("Creating Settings.yml file for the first time...");
                // With replace set to false, saveResource writes the bundled default only when no
                // file is at that path.
                plugin.saveResource("Settings.yml", false);
                config = new YamlFile(configFile);
                config.options().useComments(true);
                config.load();
                logManager.success("Settings.yml created successfully.");
                return true;
            }

            // Case 2: File exists - validate it
            if (!ConfigValidator.validate(configFile)) {
                logManager.error("The Settings.yml file is corrupted or has errors.");

                // Move corrupted file to error folder
                File errorFile = FileUtils.moveToErrorFolder(configFile);
                logManager.warning("File moved to: " + errorFile.getName());

                // Create new configuration
                logManager.info("Creating new Settings.yml...");
                plugin.saveResource("Settings.yml", false);
                config = new YamlFile(configFile);
                config.options().useComments(true);
                config.load();
                logManager.success("New Settings.yml created successfully.");
                return true;
            }

            // Load the validated config
            config = new YamlFile(configFile);
            config.options().useComments(true);
            config.load();

            // Case 3: Validate Plugin-Version
            String currentPluginVersion = ConfigValidator.getPluginVersion(configFile);
            String jarVersion = plugin.getDescription().getVersion();

            PluginVersion pluginVersion = new PluginVersion(currentPluginVersion, jarVersion);

            // The check fails when either version is null or empty. The file is then replaced by
            // the default and the Config-Version checks are skipped.
            if (!pluginVersion.isValid()) {
                logManager.error("Could not read Plugin-Version from the file.");
                File errorFile = FileUtils.moveToErrorFolder(configFile);
                logManager.warning("File moved to: " + errorFile.getName());
                plugin.saveResource("Settings.yml", false);
                config = new YamlFile(configFile);
                config.options().useComments(true);
                config.load();
                return true;
            }

            // Counts as outdated only when the jar version is numerically higher. For example,
            // 1.4.2 to 1.5.0 is MINOR and gets a backup, while 1.4.2 to 1.4.3 is PATCH and does
            // not. A config that names a newer version than the jar is left alone.
            if (pluginVersion.isOutdated()) {
                logManager.warning("Plugin version updated: " + currentPluginVersion + " -> " + jarVersion);

                // Create backup for major/minor updates
                PluginVersion.UpdateType updateType = pluginVersion.getUpdateType();
                if (updateType == PluginVersion.UpdateType.MAJOR || updateType == PluginVersion.UpdateType.MINOR) {
                    File backup = FileUtils.backupFile(configFile, "update-backups", currentPluginVersion);
                    logManager.success("Update backup created: " + backup.getName());
                }

                // Update Plugin-Version in config
                config.set("Plugin-Version", jarVersion);
                config.save();
                logManager.success("Plugin-Version updated to " + jarVersion + " (" + updateType.name() + " update)");
            }

            // Case 4: Validate Config-Version
            String currentConfigVersion = ConfigValidator.getConfigVersion(configFile);
            // ConfigVersion compares the versions as plain text, so any difference from the
            // expected version, older or newer, starts a migration.
            ConfigVersion configVersion = new ConfigVersion(currentConfigVersion, expectedConfigVersion);

            if (!configVersion.isValid()) {
                logManager.error("Could not read Config-Version from the file.");
                File errorFile = FileUtils.moveToErrorFolder(configFile);
                logManager.warning("File moved to: " + errorFile.getName());
                plugin.saveResource("Settings.yml", false);
                config = new YamlFile(configFile);
                config.options().useComments(true);
                config.load();
                return true;
            }

            if (configVersion.isOutdated()) {
                logManager.warning("Config-Version outdated: " + currentConfigVersion + " (Expected: " + expectedConfigVersion + ")");
                logManager.info("Starting configuration migration...");

                // Create backup
                File backup = FileUtils.backupFile(configFile, "old-configs", currentConfigVersion);
                logManager.success("Backup created: " + backup.getName());

                // Migrate configuration
                try (InputStream defaultResource = plugin.getResource("Settings.yml")) {
                    // Migration keeps the bundled file's layout, copies over each leaf value that
                    // the old file also holds, and then sets the expected Config-Version. The
                    // resource stream closes when the block ends.
                    ConfigMigrator.migrate(configFile, defaultResource, expectedConfigVersion);
                }

                // Reload configuration after migration
                config = new YamlFile(configFile);
                config.options().useComments(true);
                config.load();

                logManager.success("Configuration migrated successfully to version " + expectedConfigVersion);
                return true;
            }

            // Configuration is valid
            logManager.success("Settings.yml loaded successfully");
            logManager.info("Plugin Version: " + jarVersion);
            logManager.info("Config Version: " + currentConfigVersion);
            return true;

        } catch (Exception e) {
            // Every failure in the steps above ends here with false; all other paths return true,
            // including those that replaced a broken file.
            logManager.error("Fatal error loading configuration: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get the loaded configuration
     *
     * @return The YamlFile configuration
     */
    public YamlFile getConfig() {
        return config;
    }

    /**
     * Get the plugin version from the config
     *
     * @return The plugin version string
     */
    public String getPluginVersion() {
        // Falls back to the jar version when load has not created config or the key is missing;
        // UpdateChecker uses this value as the running version.
        return config != null ? config.getString("Plugin-Version", plugin.getDescription().getVersion())
                : plugin.getDescription().getVersion();
    }
}
