/*
 * Turns message keys into chat lines for command senders. Templates are read once from the YAML
 * config into an in-memory map. Each send looks up the key, fills {name} placeholders, adds the
 * prefix, parses MiniMessage tags, flattens the result to section-sign legacy text and then
 * converts '&' color codes. Entries with empty text act as switched-off messages and are never
 * sent. reload swaps the config and rebuilds the map, while help lines are read from the current
 * config on every call rather than cached.
 */
package com.zentelio.lite.cocovaults4.internal.messages;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.shaded.kyori.adventure.text.Component;
import com.zentelio.shaded.kyori.adventure.text.minimessage.MiniMessage;
import com.zentelio.shaded.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Manages plugin messages with MiniMessage support
 */
public class MessageManager {

    private final LogManager logManager;
    /**
     * Not final because reload replaces it, and sendHelp always reads from whichever config is
     * current.
     */
    private YamlFile config;
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer;
    /**
     * Maps the lowercase hyphenated key that callers pass to its raw template text; only
     * loadMessages fills it.
     */
    private final Map<String, String> messages;
    /**
     * Put in front of every message sent through send, but not in front of help lines; re-read on
     * each reload.
     */
    private String prefix;

    public MessageManager(LogManager logManager, YamlFile config) {
        this.logManager = logManager;
        this.config = config;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
        this.messages = new HashMap<>();
        loadMessages();
    }

    private void loadMessages() {
        // The built-in default prefix ends in <reset>, so styling inside the prefix does not carry
        // over into the message text after it.
        prefix = config.getString("Messages.Prefix", "<aqua>Coco<white>Vaults <dark_gray><bold>» <reset>");

        // Every key falls back to an empty string when absent from config, which send treats as
        // disabled, so a missing entry silences that message instead of failing.
        messages.put("no-command-permission", config.getString("Messages.No-Command-Permission", ""));
        messages.put("not-exist-command", config.getString("Messages.Not-Exist-Command", ""));
        messages.put("opened-vault", config.getString("Messages.Opened-Vault", ""));
        messages.put("closed-vault", config.getString("Messages.Closed-Vault", ""));
        messages.put("no-vault-permission", config.getString("Messages.No-Vault-Permission", ""));
        messages.put("vault-not-exist", config.getString("Messages.Vault-Not-Exist", ""));
        messages.put("reloaded-config", config.getString("Messages.Reloaded-Config", ""));
        messages.put("admin-view-vault", config.getString("Messages.Admin-View-Vault", ""));
        messages.put("admin-closed-vault", config.getString("Messages.Admin-Closed-Vault", ""));
        messages.put("player-never-played", config.getString("Messages.Player-Never-Played", ""));
        messages.put("player-not-online", config.getString("Messages.Player-Not-Online", ""));
        messages.put("player-no-vault", config.getString("Messages.Player-No-Vault", ""));
        messages.put("invalid-vault-id", config.getString("Messages.Invalid-Vault-Id", ""));
        messages.put("vault-still-open", config.getString("Messages.Vault-Still-Open", ""));
        messages.put("error-loading-vault", config.getString("Messages.Error-Loading-Vault", ""));
        messages.put("vault-renamed", config.getString("Messages.Vault-Renamed", ""));
        messages.put("vault-icon-changed", config.getString("Messages.Vault-Icon-Changed", ""));
        messages.put("invalid-material", config.getString("Messages.Invalid-Material", ""));
        messages.put("hand-empty", config.getString("Messages.Hand-Empty", ""));
        messages.put("name-too-long", config.getString("Messages.Name-Too-Long", ""));
        messages.put("admin-forced-open", config.getString("Messages.Admin-Forced-Open", ""));
        messages.put("invalid-storage-type", config.getString("Messages.Invalid-Storage-Type", ""));
        messages.put("same-storage-type", config.getString("Messages.Same-Storage-Type", ""));
        messages.put("only-players", config.getString("Messages.Only-Players", ""));
        messages.put("player-online-another-server", config.getString("Messages.Player-Online-Another-Server", ""));
        messages.put("vault-in-use", config.getString("Messages.Vault-In-Use", ""));
        messages.put("item-blacklisted", config.getString("Messages.Item-Blacklisted", ""));
        messages.put("admin-view-usage", config.getString("Messages.Admin-View-Usage", ""));
        messages.put("admin-forceopen-usage", config.getString("Messages.Admin-Forceopen-Usage", ""));
        messages.put("admin-migrate-usage", config.getString("Messages.Admin-Migrate-Usage", ""));
        messages.put("admin-import-usage", config.getString("Messages.Admin-Import-Usage", ""));
        messages.put("admin-reload-usage", config.getString("Messages.Admin-Reload-Usage", ""));
        messages.put("admin-unknown-subcommand", config.getString("Messages.Admin-Unknown-Subcommand", ""));
        messages.put("rename-usage", config.getString("Messages.Rename-Usage", ""));
        messages.put("icon-usage", config.getString("Messages.Icon-Usage", ""));
        messages.put("gui-usage", config.getString("Messages.Gui-Usage", ""));
        messages.put("open-vault-usage", config.getString("Messages.Open-Vault-Usage", ""));

        logManager.debug("Mensajes cargados: " + messages.size());
    }

    /**
     * Reloads messages from config
     */
    public void reload(YamlFile newConfig) {
        this.config = newConfig;
        // Clearing first leaves the map holding exactly the keys that loadMessages puts again from
        // the new config.
        messages.clear();
        loadMessages();
    }

    /**
     * Sends a message to a command sender
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // A key that was never loaded returns null here and is ignored the same way as a disabled
        // message.
        String message = messages.get(key);
        // A template whose text is empty, is two double-quote characters, or is the empty list
        // literal [] counts as switched off, so nothing is sent, not even the prefix.
        if (message == null || message.isEmpty() || message.equals("\"\"") || message.equals("[]")) {
            return;
        }

        // Each placeholder key is wrapped in braces before replacing, so an entry amount→5 turns
        // {amount} into 5; keys with no matching token leave the text unchanged.
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        // Placeholders are filled before parsing, so a placeholder value that contains MiniMessage
        // tags is parsed as formatting as well.
        String fullMessage = prefix + message;
        Component component = miniMessage.deserialize(fullMessage);
        String legacyMessage = legacySerializer.serialize(component);

        // The two passes let templates mix both styles: MiniMessage tags become section-sign codes
        // in the serializer, and '&c'-style codes, left as plain text by MiniMessage, are
        // converted here.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', legacyMessage));
    }

    /**
     * Sends a message without placeholders
     */
    public void send(CommandSender sender, String key) {
        send(sender, key, null);
    }

    /**
     * Sends help message to a command sender
     */
    public void sendHelp(CommandSender sender) {
        // Read from config on every call rather than from the map, so an empty list simply sends
        // nothing.
        List<String> helpLines = config.getStringList("Messages.Vault-Help");
        if (helpLines.isEmpty()) {
            return;
        }

        // Each line goes out as its own chat message with no prefix, through the same MiniMessage,
        // legacy and '&' conversion as send.
        for (String line : helpLines) {
            Component component = miniMessage.deserialize(line);
            String legacyMessage = legacySerializer.serialize(component);
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', legacyMessage));
        }
    }
}
