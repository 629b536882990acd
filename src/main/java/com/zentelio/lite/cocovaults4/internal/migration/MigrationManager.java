/*
 * Copies every vault from one storage type into another once an admin has sent the same request
 * three times within thirty seconds, tracked per admin in a concurrent map. After that, every
 * other player is kicked and, after a 60-tick delay, the work runs off the server thread. It backs
 * up the target's files, opens adapters for both types, reads every source vault into memory,
 * empties the target, then saves the vaults one by one. Status and progress reach the admin
 * through tasks scheduled back on the server thread, and every text comes from the
 * Migration-Messages config section.
 */
package com.zentelio.lite.cocovaults4.internal.migration;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.storage.StorageAdapter;
import com.zentelio.lite.cocovaults4.internal.storage.StorageManager;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.shaded.kyori.adventure.text.minimessage.MiniMessage;
import com.zentelio.shaded.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Manages migration between storage systems
 */
public class MigrationManager {

    private final Main plugin;
    private final LogManager logManager;
    private final StorageManager storageManager;
    /**
     * Keyed by admin UUID; an entry is removed only when its third confirmation starts the
     * migration, while expired or mismatched entries stay until that admin's next request
     * overwrites them.
     */
    private final Map<UUID, MigrationConfirmation> pendingConfirmations;
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer;

    public MigrationManager(Main plugin) {
        this.plugin = plugin;
        this.logManager = plugin.getLogManager();
        this.storageManager = plugin.getStorageManager();
        this.pendingConfirmations = new ConcurrentHashMap<>();
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
    }

    /**
     * Requests migration - shows warnings and requires confirmations
     */
    public void requestMigration(Player admin, String sourceType, String targetType) {
        UUID adminUUID = admin.getUniqueId();

        MigrationConfirmation confirmation = pendingConfirmations.get(adminUUID);

        // A request continues an existing confirmation only if source and target match ignoring
        // case and no more than 30 seconds have passed since the first request; anything else
        // falls to the else branch, which replaces the old entry.
        if (confirmation != null && confirmation.matches(sourceType, targetType) && !confirmation.isExpired()) {
            confirmation.incrementConfirmations();

            // Counts start at 1 on the first request, so the second matching request reaches 2 and
            // gets the final warning, and the third reaches 3 and runs the migration.
            if (confirmation.getConfirmations() == 2) {
                sendMessage(admin, "migration-final-warning");
                sendMessage(admin, "migration-confirmation-count-2");
                sendMessage(admin, "migration-last-chance");
                sendMessage(admin, "migration-final-repeat");
                return;
            }

            if (confirmation.getConfirmations() >= 3) {
                // Removing the entry before running means any further request starts over at step
                // one instead of launching a second migration.
                pendingConfirmations.remove(adminUUID);
                executeMigration(admin, sourceType, targetType);
                return;
            }
        } else {
            confirmation = new MigrationConfirmation(sourceType, targetType);
            pendingConfirmations.put(adminUUID, confirmation);

            sendMessage(admin, "migration-warning-header");
            // sendMessage fills placeholders by position, so the source type fills {source} and
            // the target type fills {target}.
            sendMessage(admin, "migration-warning-details", sourceType, targetType);
            // With a single argument only {source} is filled, so this template shows the target
            // type through the {source} token.
            sendMessage(admin, "migration-warning-danger", targetType);
            admin.sendMessage("");
            sendMessage(admin, "migration-confirmation-count-1");
            sendMessage(admin, "migration-confirmation-repeat");
            sendMessage(admin, "migration-timeout");
        }
    }

    /**
     * Executes the migration
     */
    private void executeMigration(Player admin, String sourceType, String targetType) {
        sendMessage(admin, "migration-started-header");
        sendMessage(admin, "migration-started-details", sourceType, targetType);
        admin.sendMessage("");

        logManager.warning("========================================");
        logManager.warning("MIGRATION STARTED BY: " + admin.getName());
        logManager.warning("Source: " + sourceType + " → Target: " + targetType);
        logManager.warning("========================================");

        // Runs at once on the calling thread; the storage work below starts only after the delay.
        kickAllPlayersExceptAdmin(admin, sourceType, targetType);

        // 60 ticks is three seconds at the standard 20 ticks per second, and runAsync then moves
        // the blocking join calls onto the common fork-join pool instead of the server thread.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            CompletableFuture.runAsync(() -> {
                // Declared outside the try so the catch block can shut down whichever adapters
                // were created before a failure.
                StorageAdapter sourceAdapter = null;
                StorageAdapter targetAdapter = null;
                try {
                    // The backup is taken before anything is cleared; its folder name is repeated
                    // to the admin at the end.
                    File backupDir = createBackup(targetType);
                    // Chat goes through a server-thread task because this code runs on a pool
                    // thread; the single argument fills {source} in the template.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sendMessage(admin, "migration-backup-created", backupDir.getName());
                    });

                    sourceAdapter = storageManager.createAdapter(sourceType,
                            plugin.getConfigManager().getConfig());
                    targetAdapter = storageManager.createAdapter(targetType,
                            plugin.getConfigManager().getConfig());

                    // join blocks this pool thread until each adapter has finished initializing; a
                    // failure surfaces as an exception and goes to the catch block.
                    sourceAdapter.initialize().join();
                    targetAdapter.initialize().join();

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sendMessage(admin, "migration-adapters-initialized");
                        sendMessage(admin, "migration-collecting-data");
                    });

                    // Player UUIDs come only from a JSON or YAML source directory; see
                    // getAllPlayers.
                    Set<UUID> allPlayers = getAllPlayers(sourceAdapter, sourceType);
                    List<VaultData> allVaults = new ArrayList<>();

                    for (UUID playerUUID : allPlayers) {
                        List<Integer> vaultIds = sourceAdapter.getPlayerVaults(playerUUID).join();
                        for (int vaultId : vaultIds) {
                            VaultIdentifier identifier = new VaultIdentifier(playerUUID, vaultId);
                            // Each vault is loaded with a fixed size of 54 and kept in memory, so
                            // the whole source is read before the target is touched.
                            VaultData vault = sourceAdapter.loadVault(identifier, 54).join();
                            allVaults.add(vault);
                        }
                    }

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sendMessage(admin, "migration-data-collected", String.valueOf(allVaults.size()));
                        sendMessage(admin, "migration-cleaning-target");
                    });

                    // Clearing comes after collection because backup, clearing and player
                    // discovery all read the same JSONYAML-Route directory, so emptying it first
                    // would leave a file-based source with nothing to read.
                    clearTargetStorage(targetType);

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sendMessage(admin, "migration-target-cleaned");
                        sendMessage(admin, "migration-migrating-data");
                    });

                    // If no vaults were found, total is 0, the loop never runs and no progress bar
                    // is sent, so the bar's division by total never sees zero.
                    int total = allVaults.size();
                    int migrated = 0;

                    for (VaultData vault : allVaults) {
                        targetAdapter.saveVault(vault).join();
                        migrated++;

                        // The counter is copied into a final local because the scheduled lambda
                        // can capture only effectively final values.
                        final int finalMigrated = migrated;
                        // Progress is reported on every tenth vault and on the last one; for 25
                        // vaults that is after 10, 20 and 25.
                        if (finalMigrated % 10 == 0 || finalMigrated == total) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                sendProgressBar(admin, finalMigrated, total);
                            });
                        }
                    }

                    // Both shutdowns are joined, so both adapters are closed before the completion
                    // report is scheduled.
                    sourceAdapter.shutdown().join();
                    targetAdapter.shutdown().join();

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        admin.sendMessage("");
                        sendMessage(admin, "migration-completed-header");
                        sendMessage(admin, "migration-completed-total", String.valueOf(total));
                        sendMessage(admin, "migration-completed-backup", backupDir.getName());
                        admin.sendMessage("");
                        sendMessage(admin, "migration-reminder-header");
                        // Reports the mode the storage manager still uses; this method changes no
                        // storage setting, and the next lines tell the admin to switch to the
                        // target type and reload.
                        sendMessage(admin, "migration-reminder-current", storageManager.getCurrentStorageMode());
                        sendMessage(admin, "migration-reminder-change", targetType);
                        sendMessage(admin, "migration-reminder-reload");
                    });

                    logManager.success("========================================");
                    logManager.success("MIGRATION COMPLETED");
                    logManager.success("Vaults migrated: " + total);
                    logManager.success("Backup: " + backupDir.getName());
                    logManager.success("========================================");

                } catch (Exception e) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sendMessage(admin, "migration-error-header");
                        sendMessage(admin, "migration-error-details");
                    });

                    logManager.error("MIGRATION ERROR: " + e.getMessage());
                    e.printStackTrace();
                    // The adapters are shut down on failure as well as on success.
                    if (sourceAdapter != null) sourceAdapter.shutdown();
                    if (targetAdapter != null) targetAdapter.shutdown();
                }
            });
        }, 60L);
    }

    /**
     * Builds one kick text with {source} and {target} filled, runs it through MiniMessage, legacy
     * serialization and '&' codes, then kicks each online player whose UUID differs from the
     * admin's.
     */
    private void kickAllPlayersExceptAdmin(Player admin, String sourceType, String targetType) {
        String kickMessage = getConfigString("migration-kick-message")
                .replace("{source}", sourceType)
                .replace("{target}", targetType);

        String parsed = legacySerializer.serialize(miniMessage.deserialize(kickMessage));
        parsed = ChatColor.translateAlternateColorCodes('&', parsed);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getUniqueId().equals(admin.getUniqueId())) {
                player.kickPlayer(parsed);
            }
        }

        logManager.info("Kicked all players except " + admin.getName() + " for migration process");
    }

    private File createBackup(String targetType) throws IOException {
        // Backup folders sit under backups in the data folder, named by target type plus a
        // timestamp in the pattern yyyy-MM-dd_HH-mm-ss, so runs in different seconds get separate
        // folders.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String timestamp = sdf.format(new Date());
        File backupDir = new File(plugin.getDataFolder(), "backups/" + targetType + "_" + timestamp);

        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        // Only JSON and YAML targets have files copied; for other types, or when the storage
        // directory is missing, the backup folder stays empty.
        if (targetType.equalsIgnoreCase("JSON") || targetType.equalsIgnoreCase("YAML")) {
            String route = plugin.getConfigManager().getConfig().getString("Plugin-Settings.JSONYAML-Route", "storage/");
            File sourceDir = new File(plugin.getDataFolder(), route);

            if (sourceDir.exists()) {
                copyDirectory(sourceDir.toPath(), backupDir.toPath());
            }
        }

        return backupDir;
    }

    private void copyDirectory(Path source, Path target) throws IOException {
        // The walk visits the source root first, so each directory is created before the files
        // inside it are copied. The IOException is wrapped because the forEach lambda cannot throw
        // a checked exception. The walk's stream is closed when the copy ends.
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach(sourcePath -> {
                try {
                    // relativize and resolve keep the tree shape, so a file at route/x/1.yml lands
                    // at backup/x/1.yml.
                    Path targetPath = target.resolve(source.relativize(sourcePath));
                    if (Files.isDirectory(sourcePath)) {
                        if (!Files.exists(targetPath)) {
                            Files.createDirectories(targetPath);
                        }
                    } else {
                        // Files already present in the backup folder are overwritten rather than
                        // causing a failure.
                        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    private void clearTargetStorage(String targetType) throws IOException {
        if (targetType.equalsIgnoreCase("JSON") || targetType.equalsIgnoreCase("YAML")) {
            String route = plugin.getConfigManager().getConfig().getString("Plugin-Settings.JSONYAML-Route", "storage/");
            File storageDir = new File(plugin.getDataFolder(), route);

            // The directory is deleted and recreated empty only if it already existed; other
            // storage types are left untouched.
            if (storageDir.exists()) {
                deleteDirectory(storageDir);
                storageDir.mkdirs();
            }
        }
    }

    /**
     * Recurses depth-first so every child is removed before its parent, since File.delete does not
     * remove a non-empty directory; a null from listFiles is skipped.
     */
    private void deleteDirectory(File directory) throws IOException {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        directory.delete();
    }

    private Set<UUID> getAllPlayers(StorageAdapter adapter, String storageType) {
        Set<UUID> players = new HashSet<>();

        if (storageType.equalsIgnoreCase("JSON") || storageType.equalsIgnoreCase("YAML")) {
            String route = plugin.getConfigManager().getConfig().getString("Plugin-Settings.JSONYAML-Route", "storage/");
            File storageDir = new File(plugin.getDataFolder(), route);

            if (storageDir.exists() && storageDir.isDirectory()) {
                // Each subfolder of the storage directory is taken as a player, and
                // UUID.fromString rejects names that are not UUIDs, which drops them silently; for
                // any type other than JSON or YAML the set stays empty.
                File[] playerDirs = storageDir.listFiles(File::isDirectory);
                if (playerDirs != null) {
                    for (File dir : playerDirs) {
                        try {
                            players.add(UUID.fromString(dir.getName()));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        }

        return players;
    }

    private void sendProgressBar(Player player, int current, int total) {
        // For 7 of 25 vaults the ratio is 0.28, which gives 5 of 20 filled segments (0.28 × 20 =
        // 5.6, truncated) and a percentage text of 28.0.
        double percentage = (double) current / total;
        int bars = 20;
        int filled = (int) (percentage * bars);

        StringBuilder progressBar = new StringBuilder();
        // Every piece of the bar comes from config, so the start, filled, empty and end segments
        // are all styled there.
        progressBar.append(getConfigString("migration-progress-bar-start"));

        for (int i = 0; i < bars; i++) {
            if (i < filled) {
                progressBar.append(getConfigString("migration-progress-bar-filled"));
            } else {
                progressBar.append(getConfigString("migration-progress-bar-empty"));
            }
        }

        progressBar.append(getConfigString("migration-progress-bar-end"));

        // The format template takes {bar}, {current}, {total} and {percentage}; the percentage is
        // formatted to one decimal place in the default locale.
        String progressMessage = getConfigString("migration-progress-format")
                .replace("{bar}", progressBar.toString())
                .replace("{current}", String.valueOf(current))
                .replace("{total}", String.valueOf(total))
                .replace("{percentage}", String.format("%.1f", percentage * 100));

        String parsed = legacySerializer.serialize(miniMessage.deserialize(progressMessage));
        parsed = ChatColor.translateAlternateColorCodes('&', parsed);

        // Sent to the action bar instead of chat, so each update replaces the previous one on
        // screen.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(parsed));
    }

    /**
     * Replacement values map by position: the first to {source}, the second to {target}, the third
     * to {value}; extra arguments are ignored and missing ones leave their token in the text.
     */
    private void sendMessage(Player player, String key, String... replacements) {
        String message = getConfigString(key);

        if (replacements.length >= 1) {
            message = message.replace("{source}", replacements[0]);
        }
        if (replacements.length >= 2) {
            message = message.replace("{target}", replacements[1]);
        }
        if (replacements.length >= 3) {
            message = message.replace("{value}", replacements[2]);
        }

        String parsed = legacySerializer.serialize(miniMessage.deserialize(message));
        parsed = ChatColor.translateAlternateColorCodes('&', parsed);
        player.sendMessage(parsed);
    }

    private String getConfigString(String key) {
        // Every key is looked up under Migration-Messages; a missing key shows up as red Missing:
        // text followed by the key, so gaps in the config are visible in game.
        return plugin.getConfigManager().getConfig().getString("Migration-Messages." + key, "§cMissing: " + key);
    }

    /**
     * Holds one admin's pending request: the type pair, when it was first made, and how many
     * matching requests have been counted.
     */
    private static class MigrationConfirmation {
        private final String sourceType;
        private final String targetType;
        private final long timestamp;
        private int confirmations;

        public MigrationConfirmation(String sourceType, String targetType) {
            this.sourceType = sourceType;
            this.targetType = targetType;
            // Set once at creation and never refreshed, so the 30-second window runs from the
            // first request, not the latest.
            this.timestamp = System.currentTimeMillis();
            this.confirmations = 1;
        }

        public boolean matches(String source, String target) {
            // Case-insensitive, so json and JSON count as the same request.
            return sourceType.equalsIgnoreCase(source) && targetType.equalsIgnoreCase(target);
        }

        public boolean isExpired() {
            // 30 seconds expiration
            return System.currentTimeMillis() - timestamp > 30000;
        }

        public void incrementConfirmations() {
            confirmations++;
        }

        public int getConfirmations() {
            return confirmations;
        }
    }
}
