package com.zentelio.lite.cocovaults4.internal.config;

import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.io.File;

/**
 * Structural check: the file must parse as YAML and contain the five top-level keys. It does not
 * check their types or values.
 */
public class ConfigValidator {

    /**
     * Validate that the configuration file is not corrupted
     *
     * @param configFile The configuration file to validate
     * @return true if the configuration is valid
     */
    public static boolean validate(File configFile) {
        // A missing file counts as invalid, the same as a corrupt one.
        if (!configFile.exists()) {
            return false;
        }

        try {
            YamlFile config = new YamlFile(configFile);
            config.load();

            // Verify that essential keys exist
            if (!config.contains("Config-Version")) {
                return false;
            }

            if (!config.contains("Plugin-Version")) {
                return false;
            }

            if (!config.contains("Plugin-Settings")) {
                return false;
            }

            if (!config.contains("Messages")) {
                return false;
            }

            if (!config.contains("Permissions")) {
                return false;
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get the configuration version
     *
     * @param configFile The configuration file
     * @return The version of the configuration
     */
    public static String getConfigVersion(File configFile) {
        try {
            YamlFile config = new YamlFile(configFile);
            config.load();
            return config.getString("Config-Version", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the plugin version from the configuration
     *
     * @param configFile The configuration file
     * @return The plugin version
     */
    public static String getPluginVersion(File configFile) {
        try {
            YamlFile config = new YamlFile(configFile);
            config.load();
            return config.getString("Plugin-Version", null);
        } catch (Exception e) {
            return null;
        }
    }
}
