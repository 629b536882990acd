package com.zentelio.lite.cocovaults4.internal.config;

import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Rebuilds the config from the bundled default: the default's layout and comments are kept, and
 * values are copied from the old file for every leaf key present in both.
 */
public class ConfigMigrator {

    /**
     * Migrate the old configuration to the new version
     *
     * @param configFile The configuration file
     * @param defaultResource The InputStream of the default resource
     * @param expectedVersion The expected configuration version
     * @throws IOException If an I/O error occurs
     */
    public static void migrate(File configFile, InputStream defaultResource,
                               String expectedVersion) throws IOException {

        // Load old configuration
        YamlFile oldConfig = new YamlFile(configFile);
        // Keys that exist only in the old file are not carried over to the new one.
        oldConfig.loadWithComments();

        // Copy new configuration file temporarily
        File tempFile = new File(configFile.getParentFile(), "Settings-temp.yml");
        // The default is written to a temp file beside the config so it can be loaded as a
        // YamlFile. Any existing temp file is overwritten.
        Files.copy(defaultResource, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Load new configuration
        YamlFile newConfig = new YamlFile(tempFile);
        newConfig.loadWithComments();

        // Migrate values from old config to new one
        for (String key : newConfig.getKeys(true)) {
            // Skip Config-Version as we'll set it manually
            if (key.equals("Config-Version")) {
                continue;
            }

            // Skip sections themselves, only process values
            if (newConfig.isConfigurationSection(key)) {
                continue;
            }

            // If the old config contains this key, migrate its value
            if (oldConfig.contains(key)) {
                Object oldValue = oldConfig.get(key);
                newConfig.set(key, oldValue);
            }
        }

        // Update the Config-Version in the new config
        newConfig.set("Config-Version", expectedVersion);

        // Save the new configuration (with migrated values)
        newConfig.save(configFile);

        // Delete temporary file
        tempFile.delete();
    }
}
