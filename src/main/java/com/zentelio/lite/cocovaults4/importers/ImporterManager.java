/*
 * Keeps a table of importers keyed by lowercase name and runs an import that an admin asks for.
 * `runImport` checks that the name exists and the importer is available, then announces the start
 * and kicks every other player. After 60 ticks it runs the importer on an async thread and
 * schedules the summary or error message back onto the main thread. All player-facing text comes
 * from the config under "Importer-Messages": placeholders are filled in, the text is parsed as
 * MiniMessage, turned into legacy section codes, and `&` codes are translated. Importer instances
 * are created once and reused, so their counters carry over between runs unless reset.
 */
package com.zentelio.lite.cocovaults4.importers;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.shaded.kyori.adventure.text.minimessage.MiniMessage;
import com.zentelio.shaded.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ImporterManager {

    private final Main plugin;
    private final LogManager logManager;
    /**
     * Keys are always lowercase. Being a `HashMap`, its iteration order is not the order of
     * registration.
     */
    private final Map<String, BaseImporter> importers;
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer;

    public ImporterManager(Main plugin) {
        this.plugin = plugin;
        this.logManager = plugin.getLogManager();
        this.importers = new HashMap<>();
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();

        // Done in the constructor so the table is filled before any `runImport` or listing call.
        registerImporters();
    }

    private void registerImporters() {
        // Register all available importers
        registerImporter("playervaultsx", new PlayerVaultsXImporter(plugin));
        registerImporter("axvaults", new AxVaultsImporter(plugin));
        registerImporter("fairyvaults", new FairyVaultsImporter(plugin));
        registerImporter("endervaults", new EnderVaultsImporter(plugin));
        registerImporter("cocovaults3", new CocoVaultsLegacyImporter(plugin));
        // A second, separate instance of the same importer class under another name, so six names
        // map to six objects.
        registerImporter("legacy", new CocoVaultsLegacyImporter(plugin));

        logManager.debug("Registered " + importers.size() + " importers");
    }

    private void registerImporter(String name, BaseImporter importer) {
        // Lowercasing here and in `runImport` makes lookups ignore case, e.g. "FairyVaults" finds
        // "fairyvaults".
        importers.put(name.toLowerCase(), importer);
    }

    public void runImport(Player admin, String pluginName) {
        String key = pluginName.toLowerCase();

        // Check if importer exists
        if (!importers.containsKey(key)) {
            // The admin's original spelling is echoed into the message, not the lowercased key.
            sendMessage(admin, "importer-not-found", pluginName, null);
            sendAvailableImporters(admin);
            return;
        }

        BaseImporter importer = importers.get(key);

        // Check if importer is available
        if (!importer.isAvailable()) {
            sendMessage(admin, "importer-unavailable", pluginName, null);
            return;
        }

        // Notify admin that import is starting
        sendMessage(admin, "importer-starting", pluginName, null);

        // Log the import start
        logManager.warning("========================================");
        logManager.warning("IMPORT STARTED BY: " + admin.getName());
        logManager.warning("Plugin: " + pluginName);
        logManager.warning("========================================");

        // Kick all players except admin
        kickAllPlayersExceptAdmin(admin, pluginName);

        // Run import async after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // 60 ticks is 3 seconds at 20 ticks per second. The import then runs off the main
            // thread, and both outcomes hop back with `runTask` before messaging the admin.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The counters live on the reused importer object, so without this reset a
                    // second run would add to the totals of the first.
                    importer.convertedVaults = importer.convertedPlayers = importer.failedDeserializations = 0;
                    importer.runImport();
                    Bukkit.getScheduler().runTask(plugin, () -> sendImportSummary(admin, importer));

                } catch (Exception e) {
                    logManager.error("Import error for " + pluginName + ": " + e.getMessage());
                    e.printStackTrace();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sendMessage(admin, "importer-error", pluginName, null);
                    });
                }
            });
        }, 60L); // 3 second delay
    }

    private void kickAllPlayersExceptAdmin(Player admin, String pluginName) {
        // Get kick message from config and process MiniMessage format
        String kickMessage = getConfigString("importer-kick-message")
                .replace("{plugin}", pluginName);

        // Parse MiniMessage and convert to legacy format
        String parsed = legacySerializer.serialize(miniMessage.deserialize(kickMessage));
        // Runs after MiniMessage serialization, so kick text from config may use both MiniMessage
        // tags and `&` codes.
        parsed = ChatColor.translateAlternateColorCodes('&', parsed);

        // Kick all players except admin
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players are matched by UUID, so only the requesting admin stays online.
            if (!player.getUniqueId().equals(admin.getUniqueId())) {
                player.kickPlayer(parsed);
            }
        }

        logManager.info("Kicked all players except " + admin.getName() + " for import process");
    }

    private void sendImportSummary(Player admin, BaseImporter importer) {
        admin.sendMessage("");

        // Send configurable messages
        sendMessage(admin, "importer-completed-header", null, null);
        sendMessage(admin, "importer-completed-vaults", null, String.valueOf(importer.getConvertedVaults()));
        sendMessage(admin, "importer-completed-players", null, String.valueOf(importer.getConvertedPlayers()));

        // The failures line is only sent when at least one failure was counted.
        if (importer.getFailedDeserializations() > 0) {
            sendMessage(admin, "importer-completed-failed", null, String.valueOf(importer.getFailedDeserializations()));
        }

        admin.sendMessage("");
        sendMessage(admin, "importer-reminder", null, null);

        // Also log to console
        logManager.success("========================================");
        logManager.success("IMPORT COMPLETED");
        logManager.success("Vaults imported: " + importer.getConvertedVaults());
        logManager.success("Players processed: " + importer.getConvertedPlayers());
        logManager.success("Failures: " + importer.getFailedDeserializations());
        logManager.success("========================================");
    }

    private void sendAvailableImporters(Player admin) {
        admin.sendMessage("");

        // Send available importers header
        sendMessage(admin, "importer-available-header", null, null);

        for (String name : importers.keySet()) {
            BaseImporter importer = importers.get(name);
            // Availability is probed live for each entry, so both legacy names run their own
            // check.
            String statusKey = importer.isAvailable() ? "importer-status-available" : "importer-status-unavailable";
            String status = getConfigString(statusKey);

            // Format the importer line; the status stays MiniMessage text, parsed with the line below
            String message = getConfigString("importer-available-format")
                    .replace("{plugin}", name)
                    .replace("{status}", status);

            // Parse all MiniMessage colors and send
            String parsed = legacySerializer.serialize(miniMessage.deserialize(message));
            parsed = ChatColor.translateAlternateColorCodes('&', parsed);
            admin.sendMessage(parsed);
        }
    }

    // Helper method to send messages from config
    private void sendMessage(Player player, String key, String pluginValue, String numericValue) {
        String message = getConfigString(key);

        // Check if it's already a legacy error message
        if (message.startsWith("§c")) {
            player.sendMessage(message);
            return;
        }

        // Replace placeholders
        if (pluginValue != null) {
            message = message.replace("{plugin}", pluginValue);
        }
        if (numericValue != null) {
            message = message.replace("{value}", numericValue);
        }

        // Parse MiniMessage to legacy format
        String parsed = legacySerializer.serialize(miniMessage.deserialize(message));
        parsed = ChatColor.translateAlternateColorCodes('&', parsed);

        // Send the formatted message
        player.sendMessage(parsed);
    }

    // Helper method to get config strings
    private String getConfigString(String key) {
        // For example the key "importer-starting" is read from the path
        // "Importer-Messages.importer-starting".
        String value = plugin.getConfigManager().getConfig().getString("Importer-Messages." + key);
        if (value == null) {
            // This fallback makes a missing key visible in chat instead of sending nothing.
            return "§cMissing: " + key;
        }
        return value;
    }

    public Map<String, BaseImporter> getImporters() {
        // Returns a copy so callers cannot change the table, though the importer objects in it are
        // the same shared instances.
        return new HashMap<>(importers);
    }
}
