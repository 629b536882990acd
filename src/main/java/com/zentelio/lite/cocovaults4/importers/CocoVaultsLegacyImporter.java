/*
 * Migrates vault inventories left by CocoVaults 3 in this plugin's own vaults folder into the
 * current storage, and accepts only the JSON and YAML layouts. isAvailable must run before
 * runImport because it sets detectedMode. It picks the mode from the file extensions in vaults/,
 * with JSON winning when both are present. When vaults/ has files but none with those extensions,
 * it reads the mode from an old Settings.yml whose Config-Version starts with 3. runImport copies
 * vaults/ and Settings.yml into a timestamped backup, waits for closeAllVaults, then reads one
 * UUID-named file per player and passes each decoded vault to save. The inherited counters hold
 * the totals before caches are reloaded.
 */
package com.zentelio.lite.cocovaults4.importers;

import com.zentelio.lite.cocovaults4.Main;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

public class CocoVaultsLegacyImporter extends BaseImporter {

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Set only by isAvailable, to JSON or YAML, and read by the switch in runImport; if runImport
     * runs without a prior successful isAvailable it is null and that switch throws
     * NullPointerException.
     */
    private String detectedMode;
    /**
     * Reassigned to dataFolder/vaults in both isAvailable and runImport, so each has the path even
     * if the other has not run.
     */
    private File legacyVaultsDir;
    /**
     * Timestamped backup folder made at the start of runImport; afterwards only its name is used,
     * for the closing log line.
     */
    private File legacyBackupDir;

    public CocoVaultsLegacyImporter(Main plugin) {
        super(plugin);
    }

    /**
     * Returns false at once when vaults/ is missing, is not a directory or is empty, so the
     * Settings.yml fallback is reached only when vaults/ holds files but none end in .json or
     * .yml.
     */
    @Override
    public boolean isAvailable() {
        File currentPluginFolder = plugin.getDataFolder();
        legacyVaultsDir = new File(currentPluginFolder, "vaults");

        if (!legacyVaultsDir.exists() || !legacyVaultsDir.isDirectory()) {
            return false;
        }

        // listFiles returns null on an I/O error, which is treated like an empty folder.
        File[] files = legacyVaultsDir.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }

        boolean hasJsonFiles = false;
        boolean hasYamlFiles = false;
        // Only extensions are checked here; file names are validated as UUIDs later, during
        // import.
        for (File file : files) {
            if (file.getName().endsWith(".json")) hasJsonFiles = true;
            else if (file.getName().endsWith(".yml")) hasYamlFiles = true;
        }

        if (!hasJsonFiles && !hasYamlFiles) {
            // No data files; fall back to the old settings file to detect a v3 install
            File oldConfig = new File(currentPluginFolder, "Settings.yml");
            if (oldConfig.exists()) {
                try {
                    YamlConfiguration oldSettings = YamlConfiguration.loadConfiguration(oldConfig);
                    String configVersion = oldSettings.getString("Config-Version", "");

                    // A missing Config-Version defaults to the empty string, which fails this
                    // check, so only a 3.x settings file qualifies.
                    if (!configVersion.startsWith("3.")) return false;

                    // Upper-casing makes json or Yaml acceptable; a missing key defaults to JSON.
                    String mode = oldSettings.getString("Storage-Mode.Mode", "JSON").toUpperCase();
                    if (!mode.equals("JSON") && !mode.equals("YAML")) {
                        logManager.warning("Legacy config detected unsupported storage mode " + mode + " (Lite supports JSON/YAML only)");
                        return false;
                    }

                    this.detectedMode = mode;
                    logManager.info("Detected legacy CocoVaults v" + configVersion + " using " + detectedMode);
                    return true;

                } catch (Exception e) {
                    logManager.debug("Could not read old Settings.yml: " + e.getMessage());
                    return false;
                }
            }

            return false;
        }

        // When both extensions are present JSON is chosen and the .yml files are never imported.
        this.detectedMode = hasJsonFiles ? "JSON" : "YAML";
        logManager.info("Detected legacy CocoVaults 3 data in vaults/ directory using " + detectedMode);
        return true;
    }

    /**
     * The backup is taken first, so a copy failure aborts the run before any vault is closed or
     * written.
     */
    @Override
    public void runImport() throws Exception {
        File currentPluginFolder = plugin.getDataFolder();
        legacyVaultsDir = new File(currentPluginFolder, "vaults");
        legacyBackupDir = createLegacyBackup(legacyVaultsDir);

        logManager.info("Starting CocoVaults 3 → 4 migration...");
        logManager.info("Detected storage mode: " + detectedMode);

        // Blocks until the future from closeAllVaults completes, so no save call starts before it
        // finishes.
        closeAllVaults().join();

        // Any mode other than the two that isAvailable accepts ends the run here, after the backup
        // already exists.
        switch (detectedMode) {
            case "JSON":
                importFromJSON();
                break;
            case "YAML":
                importFromYAML();
                break;
            default:
                throw new Exception("Unsupported storage mode in Lite edition: " + detectedMode + " (only JSON/YAML)");
        }

        invalidateCachesAndReload();
        logManager.info("Legacy data backed up to: " + legacyBackupDir.getName());
    }

    @Override
    public String getPluginName() {
        return "CocoVaults3";
    }

    /**
     * The folder name carries the time only to the second, so two runs in the same second share
     * one folder and REPLACE_EXISTING lets the second copy overwrite the first.
     */
    private File createLegacyBackup(File vaultsDir) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String timestamp = sdf.format(new Date());
        File backupDir = new File(plugin.getDataFolder(), "legacy_backup_" + timestamp);
        backupDir.mkdirs();

        // copyDirectory returns without copying when vaults/ does not exist, which leaves the
        // backup without a vaults folder.
        copyDirectory(vaultsDir.toPath(), new File(backupDir, "vaults").toPath());

        File oldSettings = new File(plugin.getDataFolder(), "Settings.yml");
        if (oldSettings.exists()) {
            Files.copy(oldSettings.toPath(), new File(backupDir, "Settings.yml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        logManager.info("Created legacy backup: " + backupDir.getName());
        return backupDir;
    }

    private void copyDirectory(Path source, Path target) throws IOException {
        if (!Files.exists(source)) return;

        // Files.walk lists a directory before its contents, so parent folders exist before files
        // are copied into them. The IOException is wrapped because the lambda cannot throw checked
        // exceptions. The walk's stream is closed when the copy ends.
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach(sourcePath -> {
                try {
                    // relativize then resolve maps each source path onto the same relative
                    // position under target, for example vaults/sub/a.json becomes
                    // legacy_backup_.../vaults/sub/a.json.
                    Path targetPath = target.resolve(source.relativize(sourcePath));
                    if (Files.isDirectory(sourcePath)) {
                        if (!Files.exists(targetPath)) Files.createDirectories(targetPath);
                    } else {
                        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // This unchecked exception stops the walk and propagates out of copyDirectory
                    // instead of an IOException.
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Expects each file to hold an object whose vaults object maps vault indexes to objects
     * carrying an inventory string.
     */
    private void importFromJSON() throws Exception {
        if (!legacyVaultsDir.exists()) {
            throw new Exception("Legacy vaults directory not found");
        }

        File[] jsonFiles = legacyVaultsDir.listFiles((d, n) -> n.endsWith(".json"));
        if (jsonFiles == null || jsonFiles.length == 0) {
            logManager.warning("No JSON files found in legacy vaults directory");
            return;
        }

        logManager.info("Found " + jsonFiles.length + " JSON vault files");
        // A set, so each player is counted once; a player is added only after at least one vault
        // was saved.
        Set<UUID> processedPlayers = new HashSet<>();

        for (File jsonFile : jsonFiles) {
            UUID uuid = extractUUIDFromFile(jsonFile);
            if (uuid == null) continue;

            try {
                JsonObject playerData = loadJSONFile(jsonFile);
                // Unparsable files come back null and are skipped without raising
                // failedDeserializations; a vaults value that is not an object throws and is
                // caught per file below.
                if (playerData == null || !playerData.has("vaults")) continue;

                JsonObject vaults = playerData.getAsJsonObject("vaults");
                int vaultCount = 0;

                for (Map.Entry<String, JsonElement> entry : vaults.entrySet()) {
                    try {
                        // Keys must be decimal integers; a key such as main throws
                        // NumberFormatException and counts as a failed vault. The index is passed
                        // to save unchanged.
                        int oldIndex = Integer.parseInt(entry.getKey());
                        JsonObject vaultData = entry.getValue().getAsJsonObject();

                        if (!vaultData.has("inventory")) continue;

                        String inventoryData = vaultData.get("inventory").getAsString();
                        ItemStack[] items = deserializeInventoryLegacy(inventoryData);

                        // A null from deserialization skips the vault, with its error only logged
                        // inside deserializeInventoryLegacy; a false from save also leaves both
                        // counters unchanged.
                        if (items != null && save(uuid, oldIndex, items)) {
                            convertedVaults++;
                            vaultCount++;
                        }
                    } catch (Exception e) {
                        logManager.error("Failed to import vault " + entry.getKey() + " for " + uuid + ": " + e.getMessage());
                        failedDeserializations++;
                    }
                }

                if (vaultCount > 0) {
                    processedPlayers.add(uuid);
                    logManager.info("✓ Imported " + vaultCount + " vaults for player " + uuid);
                }

            } catch (Exception e) {
                logManager.error("Failed to process JSON file " + jsonFile.getName() + ": " + e.getMessage());
            }
        }

        // Assigns rather than adds, so convertedPlayers reflects only the set built in this run.
        this.convertedPlayers = processedPlayers.size();
    }

    /**
     * Same flow as importFromJSON, reading vaults.<index>.inventory from each .yml file through
     * Bukkit's YAML loader.
     */
    private void importFromYAML() throws Exception {
        if (!legacyVaultsDir.exists()) {
            throw new Exception("Legacy vaults directory not found");
        }

        File[] yamlFiles = legacyVaultsDir.listFiles((d, n) -> n.endsWith(".yml"));
        if (yamlFiles == null || yamlFiles.length == 0) {
            logManager.warning("No YAML files found in legacy vaults directory");
            return;
        }

        logManager.info("Found " + yamlFiles.length + " YAML vault files");
        Set<UUID> processedPlayers = new HashSet<>();

        for (File yamlFile : yamlFiles) {
            UUID uuid = extractUUIDFromFile(yamlFile);
            if (uuid == null) continue;

            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(yamlFile);
                ConfigurationSection vaultsSection = yaml.getConfigurationSection("vaults");

                // Files without a vaults section are skipped, including unreadable ones, which
                // Bukkit's loader returns as empty configurations.
                if (vaultsSection == null) continue;

                int vaultCount = 0;

                for (String key : vaultsSection.getKeys(false)) {
                    try {
                        int oldIndex = Integer.parseInt(key);
                        String inventoryData = vaultsSection.getString(key + ".inventory");

                        // Missing or empty inventory strings are skipped without counting a
                        // failure.
                        if (inventoryData == null || inventoryData.isEmpty()) continue;

                        ItemStack[] items = deserializeInventoryLegacy(inventoryData);

                        if (items != null && save(uuid, oldIndex, items)) {
                            convertedVaults++;
                            vaultCount++;
                        }
                    } catch (Exception e) {
                        logManager.error("Failed to import vault " + key + " for " + uuid + ": " + e.getMessage());
                        failedDeserializations++;
                    }
                }

                if (vaultCount > 0) {
                    processedPlayers.add(uuid);
                    logManager.info("✓ Imported " + vaultCount + " vaults for player " + uuid);
                }

            } catch (Exception e) {
                logManager.error("Failed to process YAML file " + yamlFile.getName() + ": " + e.getMessage());
            }
        }

        this.convertedPlayers = processedPlayers.size();
    }

    /**
     * Returns null after logging the file name on any read or parse error, or when the top-level
     * JSON value is not an object.
     */
    private JsonObject loadJSONFile(File file) {
        try (FileReader reader = new FileReader(file)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (Exception e) {
            logManager.error("Failed to load JSON file " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Strips .json and .yml from the name and parses the rest, so
     * 123e4567-e89b-12d3-a456-426614174000.json gives that UUID; a name that is not a UUID logs a
     * warning and returns null, so the file is skipped.
     */
    private UUID extractUUIDFromFile(File file) {
        try {
            String name = file.getName();
            name = name.replace(".json", "").replace(".yml", "");
            return UUID.fromString(name);
        } catch (IllegalArgumentException e) {
            logManager.warning("Invalid UUID in filename: " + file.getName());
            return null;
        }
    }

    /**
     * Reverses the legacy encoding in order: Base64 text, then gzip, then a Bukkit object stream
     * holding an int count followed by that many ItemStack objects. The returned array has exactly
     * that length, and slots may be null.
     */
    private ItemStack[] deserializeInventoryLegacy(String data) {
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                 GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
                 BukkitObjectInputStream dataInput = new BukkitObjectInputStream(gzipStream)) {

                int size = dataInput.readInt();
                ItemStack[] items = new ItemStack[size];

                for (int i = 0; i < size; i++) {
                    items[i] = (ItemStack) dataInput.readObject();
                }

                return items;
            }
        } catch (Exception e) {
            logManager.error("Legacy inventory deserialization failed: " + e.getMessage());
            return null;
        }
    }
}
