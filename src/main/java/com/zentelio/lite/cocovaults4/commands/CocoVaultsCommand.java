/*
 * Handles the plugin's main command. The first argument selects help, admin, gui, rename or icon,
 * and any other first argument is read as a vault number that the player opens. Player handlers
 * check permissions through the permission manager, build a VaultIdentifier from a UUID and a
 * vault number, and request the vault from the storage manager as a future. Follow-up work, such
 * as messages and opening inventories, is rescheduled onto the server thread with runTask. Admin
 * handlers add reload, view, forceopen, migrate and import, and hand the last two to other
 * managers. Opened inventories carry a VaultInventoryHolder that links them to their VaultData,
 * and their titles pass through MiniMessage, legacy '§' serialization, '&' translation and a cut
 * to 32 visible characters.
 */
package com.zentelio.lite.cocovaults4.commands;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.gui.VaultSelectorGUI;
import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.lite.cocovaults4.internal.messages.MessageManager;
import com.zentelio.lite.cocovaults4.internal.permissions.PermissionManager;
import com.zentelio.lite.cocovaults4.internal.storage.StorageManager;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.lite.cocovaults4.internal.vault.VaultInventoryHolder;
import com.zentelio.shaded.kyori.adventure.text.minimessage.MiniMessage;
import com.zentelio.shaded.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every path through onCommand and its handlers returns true, so the server never falls back to
 * printing the command's registered usage text.
 */
public class CocoVaultsCommand implements CommandExecutor {

    /**
     * Kept so handlers can reach managers that are not cached here (config, migration, importer,
     * blacklist, serializer factory) and can serve as the owner for scheduled tasks.
     */
    private final Main plugin;
    private final LogManager logManager;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    private final StorageManager storageManager;
    /**
     * The parser and serializer work as a pair: MiniMessage turns tag markup such as <yellow> into
     * a component, and the legacy serializer flattens it back into a '§'-coded string that
     * Bukkit.createInventory accepts as a title.
     */
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer;

    /**
     * The managers are fetched once here, so the plugin must have created them before this
     * executor is built. Reload later calls reload on these same instances instead of replacing
     * them.
     */
    public CocoVaultsCommand(Main plugin) {
        this.plugin = plugin;
        this.logManager = plugin.getLogManager();
        this.messageManager = plugin.getMessageManager();
        this.permissionManager = plugin.getPermissionManager();
        this.storageManager = plugin.getStorageManager();
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command with no arguments shows help, just like the explicit help sub-command.
        if (args.length == 0) {
            messageManager.sendHelp(sender);
            return true;
        }
        
        // Only the sub-command word is lower-cased, so "HELP" and "Gui" match while later
        // arguments such as a rename text keep their case.
        String subCommand = args[0].toLowerCase();
        
        // Handle help
        if (subCommand.equals("help")) {
            messageManager.sendHelp(sender);
            return true;
        }
        
        // Handle admin commands
        if (subCommand.equals("admin")) {
            return handleAdminCommand(sender, args);
        }
        
        // Handle gui command
        if (subCommand.equals("gui")) {
            return handleGuiCommand(sender);
        }
        
        // Handle rename command
        if (subCommand.equals("rename")) {
            return handleRenameCommand(sender, args);
        }

        // Handle icon command
        if (subCommand.equals("icon")) {
            return handleIconCommand(sender, args);
        }
        
        // Reached only when the first argument is not a keyword. Because this check comes before
        // the number parse, the console gets only-players even for text like "foo" rather than
        // not-exist-command.
        if (!(sender instanceof Player)) {
            messageManager.send(sender, "only-players");
            return true;
        }
        
        Player player = (Player) sender;
        
        try {
            // For example, "3" opens vault 3. "3a" throws and falls through to not-exist-command,
            // while "0" or "-2" parse but are refused by the check below.
            int vaultId = Integer.parseInt(args[0]);
            
            if (vaultId < 1) {
                messageManager.send(sender, "invalid-vault-id");
                messageManager.send(sender, "open-vault-usage");
                return true;
            }
            
            // By this point the id is at least 1. The remaining permission checks happen inside
            // handleOpenVault.
            return handleOpenVault(player, vaultId);
        } catch (NumberFormatException e) {
            messageManager.send(sender, "not-exist-command");
            return true;
        }
    }
    
    /**
     * Handle the gui command - shows vault selector
     */
    private boolean handleGuiCommand(CommandSender sender) {
        // The selector needs a player to show its GUI to, so the console is turned away first.
        if (!(sender instanceof Player)) {
            messageManager.send(sender, "only-players");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check permission
        if (!permissionManager.hasOpenVaultPermission(player)) {
            messageManager.send(player, "no-command-permission");
            return true;
        }
        
        // Open vault selector GUI
        VaultSelectorGUI gui = new VaultSelectorGUI(plugin, player);
        // The selector is guarded by the same open-vault permission as a direct "/<cmd> <number>"
        // open, and a fresh GUI object is built on each call.
        gui.open();
        return true;
    }
    
    /**
     * Handle the rename command - renames a player's personal vault
     */
    private boolean handleRenameCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.send(sender, "only-players");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check permission
        if (!permissionManager.hasRenamePermission(player)) {
            messageManager.send(player, "no-command-permission");
            return true;
        }
        
        // Check usage: rename <id> <name>
        if (args.length < 3) {
            // At least three arguments are needed: the word rename, a vault number and one word of
            // name.
            messageManager.send(player, "rename-usage");
            return true;
        }
        
        // Parse vault ID
        int vaultId;
        try {
            // A non-number and a number below 1 produce the same two messages, so the player sees
            // one reply whatever the mistake.
            vaultId = Integer.parseInt(args[1]);
            if (vaultId < 1) {
                messageManager.send(player, "invalid-vault-id");
                messageManager.send(player, "rename-usage");
                return true;
            }
        } catch (NumberFormatException e) {
            messageManager.send(player, "invalid-vault-id");
            messageManager.send(player, "rename-usage");
            return true;
        }
        
        // Check if player has access to this vault
        if (!permissionManager.canAccessVault(player, vaultId)) {
            messageManager.send(player, "no-vault-permission");
            return true;
        }
        
        // Join remaining args as the name
        StringBuilder nameBuilder = new StringBuilder();
        // The words from index 2 onward are joined with single spaces, so
        // ["rename","2","My","Loot"] becomes "My Loot".
        for (int i = 2; i < args.length; i++) {
            if (i > 2) nameBuilder.append(" ");
            nameBuilder.append(args[i]);
        }
        String customName = nameBuilder.toString();
        
        // Check max length
        int maxLength = 100;
        // The length is measured on the raw text, markup included, so "<red>Loot" counts as 9
        // characters although only 4 are shown.
        if (customName.length() > maxLength) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("max", String.valueOf(maxLength));
            messageManager.send(player, "name-too-long", placeholders);
            return true;
        }
        
        // Create vault identifier and update name
        VaultIdentifier identifier = new VaultIdentifier(player.getUniqueId(), vaultId);
        // getVault takes a size along with the identifier, so the player's permitted size for this
        // vault is looked up even though only the name changes.
        int vaultSize = permissionManager.getVaultSize(player, vaultId);
        
        // getVault and saveVault complete off the main thread, so the reply is scheduled back onto
        // the main thread before sending. If either stage fails, the error is logged and the
        // player told.
        storageManager.getVault(identifier, vaultSize).thenCompose(vaultData -> {
            // The name is set on the loaded object and saveVault's future is returned from
            // thenCompose, so the chain completes only after the save does.
            vaultData.setCustomName(customName);
            return storageManager.saveVault(vaultData).thenRun(() -> {
                // Send success message on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("vault", String.valueOf(vaultId));
                    
                    // The raw name goes in: the message's own MiniMessage and '&' passes render it.
                    placeholders.put("name", customName);
                    
                    messageManager.send(player, "vault-renamed", placeholders);
                });
            });
        }).exceptionally(ex -> {
            // When getVault or saveVault fails, exceptionally on this dependent stage receives a
            // CompletionException wrapper, so the logged message usually includes the wrapped
            // exception's class name.
            logManager.error("Error renaming vault " + identifier + ": " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> messageManager.send(player, "error-loading-vault"));
            // The chain's value type is Void, so null is the only value that can be returned to
            // end it normally.
            return null;
        });
        
        // The command returns at once. The confirmation or error message arrives later from the
        // scheduled task.
        return true;
    }
    
    /**
     * Handle the icon command - sets the custom icon for a vault
     */
    private boolean handleIconCommand(CommandSender sender, String[] args) {
        // The icon command follows the same order of checks as rename: player, permission,
        // argument count, vault number, then vault access.
        if (!(sender instanceof Player)) {
            messageManager.send(sender, "only-players");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check permission
        if (!permissionManager.hasIconPermission(player)) {
            messageManager.send(player, "no-command-permission");
            return true;
        }
        
        // Check usage
        if (args.length < 3) {
            messageManager.send(player, "icon-usage");
            return true;
        }
        
        // Parse vault ID
        int vaultId;
        try {
            vaultId = Integer.parseInt(args[1]);
            if (vaultId < 1) {
                messageManager.send(player, "invalid-vault-id");
                messageManager.send(player, "icon-usage");
                return true;
            }
        } catch (NumberFormatException e) {
            messageManager.send(player, "invalid-vault-id");
            messageManager.send(player, "icon-usage");
            return true;
        }
        
        // Check if player has access to this vault
        if (!permissionManager.canAccessVault(player, vaultId)) {
            messageManager.send(player, "no-vault-permission");
            return true;
        }
        
        // Parse material
        String materialArg = args[2].toUpperCase();
        // The material argument is upper-cased, so "diamond_sword" matches DIAMOND_SWORD in
        // Material.getMaterial and "hand" matches the HAND keyword.
        ItemStack icon;
        
        if (materialArg.equals("HAND")) {
            // Use item in hand
            ItemStack handItem = player.getInventory().getItemInMainHand();
            // A null stack and an AIR stack are both treated as an empty hand.
            if (handItem == null || handItem.getType() == Material.AIR) {
                messageManager.send(player, "hand-empty");
                return true;
            }
            // cleanItem works on a clone, so the stack in the player's hand keeps its amount and
            // meta.
            icon = cleanItem(handItem);
        } else {
            // Parse material name
            Material material = Material.getMaterial(materialArg);
            // getMaterial returns null for unknown names, and isItem refuses materials that exist
            // but cannot be an item stack. The message echoes the upper-cased text the player
            // typed.
            if (material == null || !material.isItem()) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("material", materialArg);
                messageManager.send(player, "invalid-material", placeholders);
                messageManager.send(player, "icon-usage");
                return true;
            }
            // A named material becomes a plain one-item stack with default meta and does not pass
            // through cleanItem.
            icon = new ItemStack(material);
        }
        
        // Set vault icon
        VaultIdentifier identifier = new VaultIdentifier(player.getUniqueId(), vaultId);
        int vaultSize = permissionManager.getVaultSize(player, vaultId);
        
        // This uses the same load, mutate and save chain as rename, but stores an ItemStack
        // instead of a name.
        storageManager.getVault(identifier, vaultSize).thenCompose(vaultData -> {
            vaultData.setCustomIcon(icon);
            return storageManager.saveVault(vaultData).thenRun(() -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("vault", String.valueOf(vaultId));
                    messageManager.send(player, "vault-icon-changed", placeholders);
                });
            });
        }).exceptionally(ex -> {
            // The failure message is the same error-loading-vault text that rename uses, even when
            // it is the save step that failed.
            logManager.error("Error changing the icon of vault " + identifier + ": " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> messageManager.send(player, "error-loading-vault"));
            return null;
        });
        
        return true;
    }
    
    /**
     * Clean item for use as vault icon - single item, unbreakable, undamaged, with attributes and enchants hidden
     */
    private ItemStack cleanItem(ItemStack item) {
        // The work is done on a copy, so the caller's stack is left alone.
        ItemStack clean = item.clone();
        // The icon is always a single item; for example, a held stack of 64 produces an icon of 1.
        clean.setAmount(1);
        
        // getItemMeta can return null for stacks with no meta, and in that case the clone is
        // returned with only its amount changed.
        ItemMeta meta = clean.getItemMeta();
        if (meta != null) {
            // Make unbreakable
            meta.setUnbreakable(true);
            
            // Hide ALL attributes
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            // The hide flags keep tooltip lines such as enchantments, attributes, unbreakable
            // state, destroy or place-on lists and potion effects out of the icon's tooltip.
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            meta.addItemFlags(ItemFlag.HIDE_DESTROYS);
            meta.addItemFlags(ItemFlag.HIDE_PLACED_ON);
            meta.addItemFlags(ItemFlag.HIDE_POTION_EFFECTS);
            
            // Remove durability
            if (meta instanceof Damageable) {
                ((Damageable) meta).setDamage(0);
            }
            
            // getItemMeta hands back a copy, so the unbreakable flag, hide flags and zeroed damage
            // only reach the stack once it is set back here.
            clean.setItemMeta(meta);
        }
        
        return clean;
    }
    
    /**
     * Handle admin subcommands
     */
    private boolean handleAdminCommand(CommandSender sender, String[] args) {
        // Every admin sub-command, reload included, needs a player sender, because the view,
        // forceopen, migrate and import handlers take a Player.
        if (!(sender instanceof Player)) {
            messageManager.send(sender, "only-players");
            return true;
        }
        
        // Check admin permission
        if (!permissionManager.hasAdminPermission((Player) sender)) {
            messageManager.send(sender, "no-command-permission");
            return true;
        }
        
        // "/<cmd> admin" with no further word shows the general help rather than an admin-specific
        // message.
        if (args.length < 2) {
            messageManager.sendHelp(sender);
            return true;
        }
        
        // The admin word is lower-cased like the top-level sub-command, while player names and
        // storage types keep the case they were typed in.
        String adminSubCommand = args[1].toLowerCase();
        
        if (adminSubCommand.equals("reload")) {
            return handleReload(sender);
        }
        
        // For view, args[2] is the player name and args[3] is the vault number.
        if (adminSubCommand.equals("view")) {
            if (args.length < 4) {
                messageManager.send(sender, "admin-view-usage");
                return true;
            }
            return handleViewVault((Player) sender, args[2], args[3]);
        }
        
        // For forceopen the order is reversed compared with view: args[2] is the vault number and
        // args[3] is the player name.
        if (adminSubCommand.equals("forceopen")) {
            if (args.length < 4) {
                messageManager.send(sender, "admin-forceopen-usage");
                return true;
            }
            return handleForceOpen((Player) sender, args[2], args[3]);
        }
        
        // For migrate, args[2] is the source storage type and args[3] is the target type; both are
        // checked in handleMigrate.
        if (adminSubCommand.equals("migrate")) {
            if (args.length < 4) {
                messageManager.send(sender, "admin-migrate-usage");
                return true;
            }
            return handleMigrate((Player) sender, args[2], args[3]);
        }
        
        // Import needs only one further argument, the name of the plugin to import from.
        if (adminSubCommand.equals("import")) {
            if (args.length < 3) {
                messageManager.send(sender, "admin-import-usage");
                return true;
            }
            return handleImport((Player) sender, args[2]);
        }
        
        // Any other admin word gets a single unknown-subcommand message without the help listing.
        messageManager.send(sender, "admin-unknown-subcommand");
        return true;
    }
    
    /**
     * Handle admin migrate [source] [target] command
     */
    private boolean handleMigrate(Player admin, String sourceType, String targetType) {
        // Only these two storage names are accepted on either side of a migration.
        String[] validTypes = {"JSON", "YAML"};
        
        boolean sourceValid = false;
        boolean targetValid = false;
        // Both arguments are matched case-insensitively in one pass, so "json yaml" and "JSON
        // Yaml" are accepted alike.
        for (String type : validTypes) {
            if (type.equalsIgnoreCase(sourceType)) {
                sourceValid = true;
            }
            if (type.equalsIgnoreCase(targetType)) {
                targetValid = true;
            }
        }
        
        // The source is checked first, so when both types are invalid only the source is reported.
        if (!sourceValid) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("type", sourceType);
            messageManager.send(admin, "invalid-storage-type", placeholders);
            messageManager.send(admin, "admin-migrate-usage");
            return true;
        }
        
        if (!targetValid) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("type", targetType);
            messageManager.send(admin, "invalid-storage-type", placeholders);
            messageManager.send(admin, "admin-migrate-usage");
            return true;
        }
        
        // The comparison ignores case, so "json JSON" is rejected as the same type and not passed
        // on as a migration.
        if (sourceType.equalsIgnoreCase(targetType)) {
            messageManager.send(admin, "same-storage-type");
            messageManager.send(admin, "admin-migrate-usage");
            return true;
        }
        
        // Request migration
        plugin.getMigrationManager().requestMigration(admin, sourceType, targetType);
        // The migration manager receives both names in the case the admin typed them.
        return true;
    }
    
    /**
     * Handle admin import [plugin] command
     */
    private boolean handleImport(Player admin, String pluginName) {
        // The plugin name is not checked here; handling unknown names is left to the importer
        // manager.
        plugin.getImporterManager().runImport(admin, pluginName);
        return true;
    }
    
    /**
     * Handle admin reload command
     */
    private boolean handleReload(CommandSender sender) {
        // Reload rebuilds the config first, then storage, and only after storage finishes does it
        // reload the other managers.
        logManager.info("Reloading full configuration by " + sender.getName() + "...");
        
        // load must run before getConfig so that newConfig is the freshly read file rather than
        // the previous one.
        plugin.getConfigManager().load();
        YamlFile newConfig = plugin.getConfigManager().getConfig();
        
        // The old mode is captured before storageManager.reload runs, so both later comparisons
        // still see the mode in use before the reload.
        String oldStorageMode = storageManager.getCurrentStorageMode();
        // A missing Storage-Mode key counts as JSON. For example, if the old mode is YAML and the
        // key is absent, the switch warning is shown.
        String newStorageMode = newConfig.getString("Plugin-Settings.Storage-Mode", "JSON");
        
        if (!oldStorageMode.equalsIgnoreCase(newStorageMode)) {
            sender.sendMessage("§e§lWARNING: §7Switching from §e" + oldStorageMode + " §7to §e" + newStorageMode);
            sender.sendMessage("§7This process may take a few seconds...");
        }
        
        // The other managers are reloaded in the continuation, so they only pick up the new config
        // once storage has reloaded without failing.
        storageManager.reload(newConfig)
            .thenRun(() -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The message, permission and blacklist managers are reloaded on the server
                    // thread inside the scheduled task, after storage has finished.
                    messageManager.reload(newConfig);
                    permissionManager.reload(newConfig);
                    plugin.getBlacklistManager().reload(newConfig);
                    
                    // Update serialization type
                    plugin.getSerializerFactory().setSerializationType(
                        newConfig.getString("Plugin-Settings.Serialization-Type", "NBT")
                    );
                    
                    // The serialization type defaults to NBT when the key is missing. The
                    // confirmation is sent only after every manager has been reloaded.
                    messageManager.send(sender, "reloaded-config");
                    
                    // The same captured mode strings as the earlier warning are compared again, so
                    // the success line appears only when that warning did.
                    if (!oldStorageMode.equalsIgnoreCase(newStorageMode)) {
                        sender.sendMessage("§a§lSUCCESS: §7Storage switched from §a" + oldStorageMode + " §7to §a" + newStorageMode);
                    }
                    
                    logManager.success("Configuration fully reloaded by " + sender.getName());
                });
            })
            .exceptionally(ex -> {
                // On a storage failure, the sender message, the log entry and the stack trace are
                // all issued from a server-thread task, and the other managers keep their previous
                // settings.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage("§c§lERROR: §7Could not reload storage.");
                    sender.sendMessage("§7See console for more details.");
                    logManager.error("Error reloading storage: " + ex.getMessage());
                    ex.printStackTrace();
                });
                return null;
            });
        
        return true;
    }
    
    /**
     * Get OfflinePlayer safely
     */
    @SuppressWarnings("deprecation")
    private OfflinePlayer getOfflinePlayerSafe(String name) {
        // Try online first
        Player online = Bukkit.getPlayerExact(name);
        // An exact, case-sensitive match on an online player is tried first, and the live Player
        // object is returned.
        if (online != null) return online;
        
        // Try offline
        for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
            // Known offline players are then scanned case-insensitively. Entries with no stored
            // name are skipped, so equalsIgnoreCase is never called on null.
            if (op.getName() != null && op.getName().equalsIgnoreCase(name)) {
                return op;
            }
        }
        
        // The deprecated name lookup is the last resort, which is why the method suppresses
        // deprecation warnings. It returns an object even for a name never seen, so callers check
        // hasPlayedBefore.
        return Bukkit.getOfflinePlayer(name);
    }
    
    /**
     * Handle admin view [playername] [vaultid] command
     */
    private boolean handleViewVault(Player admin, String targetName, String vaultIdStr) {
        // The vault number is validated before the player lookup, so a bad number is reported
        // without scanning offline players.
        int vaultId;
        try {
            vaultId = Integer.parseInt(vaultIdStr);
            if (vaultId < 1) {
                messageManager.send(admin, "invalid-vault-id");
                messageManager.send(admin, "admin-view-usage");
                return true;
            }
        } catch (NumberFormatException e) {
            messageManager.send(admin, "invalid-vault-id");
            messageManager.send(admin, "admin-view-usage");
            return true;
        }
        
        // Get target player
        OfflinePlayer target = getOfflinePlayerSafe(targetName);
        
        // A name that never joined still produces an OfflinePlayer from the fallback lookup, and
        // this test is what turns it away.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", targetName);
            messageManager.send(admin, "player-never-played", placeholders);
            return true;
        }
        
        // From here on the vault is addressed by UUID, so later replies use the stored name when
        // it exists and the typed name otherwise.
        UUID targetUUID = target.getUniqueId();
        
        // SAFETY: Check if vault can be edited on current server
        storageManager.canEditVault(targetUUID, admin).thenAccept(canEdit -> {
            // When canEdit is false the admin is told that the player is online on another server,
            // and no vault is loaded.
            if (!canEdit) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Map<String, String> placeholders = new HashMap<>();
                    // getName can be null for an OfflinePlayer, so the name the admin typed is
                    // used as a fallback.
                    placeholders.put("player", target.getName() != null ? target.getName() : targetName);
                    messageManager.send(admin, "player-online-another-server", placeholders);
                });
                return;
            }
            
            VaultIdentifier identifier = new VaultIdentifier(targetUUID, vaultId);
            
            // Check if vault exists
            storageManager.getAdapter().vaultExists(identifier).thenAccept(exists -> {
                if (!exists) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("player", target.getName() != null ? target.getName() : targetName);
                        placeholders.put("vault", String.valueOf(vaultId));
                        messageManager.send(admin, "player-no-vault", placeholders);
                    });
                    return;
                }
                
                // Vault exists, load and open
                int vaultSize = 54;  // Default for admin view
                
                // Try to get the size from player if online
                if (target.isOnline()) {
                    // An online target's own permissions decide the size; for an offline target
                    // the default of 54 is used, which is six rows of nine.
                    Player onlineTarget = (Player) target;
                    vaultSize = permissionManager.getVaultSize(onlineTarget, vaultId);
                }
                
                // The lambda below needs an effectively final variable, and vaultSize is
                // reassigned above, so it is copied first.
                final int finalVaultSize = vaultSize;
                storageManager.getVault(identifier, finalVaultSize).thenAccept(vaultData -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The inventory is built and opened on the server thread, where Bukkit
                        // inventory calls belong.
                        openAdminVaultView(admin, target, vaultData);
                    });
                }).exceptionally(ex -> {
                    // Only a failure of getVault reaches this handler; the admin gets the generic
                    // loading error while the log keeps the exception and stack trace.
                    logManager.error("Error loading vault " + identifier + ": " + ex.getMessage());
                    ex.printStackTrace();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        messageManager.send(admin, "error-loading-vault");
                    });
                    return null;
                });
            });
        });
        
        return true;
    }
    
    /**
     * Handle admin forceopen [vaultid] [playername] command
     */
    private boolean handleForceOpen(Player admin, String vaultIdStr, String targetName) {
        // Here the vault number is the first admin argument, unlike view.
        int vaultId;
        try {
            vaultId = Integer.parseInt(vaultIdStr);
            if (vaultId < 1) {
                messageManager.send(admin, "invalid-vault-id");
                messageManager.send(admin, "admin-forceopen-usage");
                return true;
            }
        } catch (NumberFormatException e) {
            messageManager.send(admin, "invalid-vault-id");
            messageManager.send(admin, "admin-forceopen-usage");
            return true;
        }
        
        // Get target
        Player target = Bukkit.getPlayerExact(targetName);
        
        // getPlayerExact returns null for offline players and inexact names, so forceopen only
        // works on a player who is online on this server.
        if (target == null || !target.isOnline()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", targetName);
            messageManager.send(admin, "player-not-online", placeholders);
            return true;
        }
        
        UUID targetUUID = target.getUniqueId();
        // The target's own UUID and permissions decide which vault is opened and at what size, not
        // the admin's.
        VaultIdentifier identifier = new VaultIdentifier(targetUUID, vaultId);
        
        // Get vault size using PermissionManager
        int vaultSize = permissionManager.getVaultSize(target, vaultId);
        
        // CROSS-SERVER: Invalidate cache before reading to ensure fresh data
        // This prevents reading stale data edited on another server  
        if (storageManager.isCrossServerEnabled()) {
            // Among the handlers here, only forceopen invalidates the cache before getVault, and
            // only when cross-server mode is on.
            storageManager.getCache().invalidate(identifier);
            logManager.debug("Cache invalidated for vault " + identifier + " (admin forceopen, cross-server)");
        }
        
        // Load vault
        storageManager.getVault(identifier, vaultSize).thenAccept(vaultData -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The inventory opens for the target, who also receives the opened-vault message
                // from openVaultInventory, while the admin gets a separate confirmation.
                openVaultInventory(target, vaultData);
                
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", target.getName());
                placeholders.put("vault", String.valueOf(vaultId));
                messageManager.send(admin, "admin-forced-open", placeholders);
                
                // The log line names both the admin and the target, so forced opens can be traced
                // afterwards.
                logManager.info("Admin " + admin.getName() + " forced " + target.getName() + " to open vault #" + vaultId);
            });
        }).exceptionally(ex -> {
            logManager.error("Error loading vault " + identifier + ": " + ex.getMessage());
            ex.printStackTrace();
            Bukkit.getScheduler().runTask(plugin, () -> {
                messageManager.send(admin, "error-loading-vault");
            });
            return null;
        });
        
        return true;
    }
    
    /**
     * Open admin vault view for target player
     */
    private void openAdminVaultView(Player admin, OfflinePlayer target, VaultData vaultData) {
        // The holder is created first because Bukkit.createInventory takes it as the owner of the
        // new inventory.
        VaultInventoryHolder holder = new VaultInventoryHolder(vaultData);
        
        // Get vault title
        String playerName = target.getName() != null ? target.getName() : "Unknown";
        // {player} and {vault} are replaced by plain text before MiniMessage parsing, so any tags
        // in a player name would be parsed along with the template.
        String titleTemplate = plugin.getConfigManager().getConfig().getString("GUI-Strings.Admin-Vault-Title", 
                "<dark_red>[ADMIN] <yellow>{player} <gray>- Vault #{vault}");
        titleTemplate = titleTemplate.replace("{player}", playerName);
        titleTemplate = titleTemplate.replace("{vault}", String.valueOf(vaultData.getIdentifier().getVaultId()));
        
        // MiniMessage runs first and '&' translation second, so a template may mix both; for
        // example, "&c<bold>X" comes out as §c followed by bold X.
        String title = legacySerializer.serialize(miniMessage.deserialize(titleTemplate));
        title = ChatColor.translateAlternateColorCodes('&', title);
        // The cut counts only visible characters; the colour codes produced above are kept in the
        // title.
        title = truncateTitle(title, 32);
        
        // Create inventory
        Inventory inventory = Bukkit.createInventory(
                holder, vaultData.getSize(), title);
        
        // Set content
        inventory.setContents(vaultData.getContents());
        // The holder can only be given the inventory after createInventory returns, which is why
        // this link is set here and not in the constructor.
        holder.setInventory(inventory);
        
        // Open for admin
        admin.openInventory(inventory);
        
        // Send message to admin
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", playerName);
        placeholders.put("vault", String.valueOf(vaultData.getIdentifier().getVaultId()));
        // The admin gets a chat confirmation and a log entry in addition to the opened inventory.
        messageManager.send(admin, "admin-view-vault", placeholders);
        
        logManager.info("Admin " + admin.getName() + " opened vault #" + 
                vaultData.getIdentifier().getVaultId() + " of " + playerName);
    }

    /**
     * Permission to open any vault is checked before access to this particular number, so a player
     * without the open permission always sees no-command-permission.
     */
    private boolean handleOpenVault(Player player, int vaultId) {
        // Verificar permiso de apertura
        if (!permissionManager.hasOpenVaultPermission(player)) {
            // The denial is sent from the calling thread before any storage request is made.
            messageManager.send(player, "no-command-permission");
            return true;
        }
        
        // Verificar si puede acceder a esta vault
        if (!permissionManager.canAccessVault(player, vaultId)) {
            messageManager.send(player, "no-vault-permission");
            return true;
        }
        
        // Crear identifier
        VaultIdentifier identifier = new VaultIdentifier(player.getUniqueId(), vaultId);
        
        // Obtener tamano de vault usando PermissionManager
        int vaultSize = permissionManager.getVaultSize(player, vaultId);
        
        // Load vault
        storageManager.getVault(identifier, vaultSize).thenAccept(vaultData -> {
            // The inventory is opened from a scheduled server-thread task, and a load failure goes
            // to the exceptionally branch instead.
            Bukkit.getScheduler().runTask(plugin, () -> {
                openVaultInventory(player, vaultData);
            });
        }).exceptionally(ex -> {
            logManager.error("Error loading vault " + identifier + ": " + ex.getMessage());
            ex.printStackTrace();
            Bukkit.getScheduler().runTask(plugin, () -> {
                messageManager.send(player, "error-loading-vault");
            });
            return null;
        });
        
        return true;
    }
    
    /**
     * This is shared by the player open path and by forceopen, so the player who receives the
     * inventory is also the one who gets the opened-vault message.
     */
    private void openVaultInventory(Player player, VaultData vaultData) {
        // The placeholder map is built up front and only used for the message after the inventory
        // opens.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("vault", String.valueOf(vaultData.getIdentifier().getVaultId()));
        
        // Crear InventoryHolder personalizado
        VaultInventoryHolder holder = new VaultInventoryHolder(vaultData);
        
        // Obtener titulo de la vault
        String title;
        
        // Verificar si la vault tiene un nombre personalizado
        if (vaultData.hasCustomName()) {
            // Usar el nombre personalizado del jugador
            title = vaultData.getCustomName();
        } else {
            // Usar el título por defecto del config
            title = plugin.getConfigManager().getConfig().getString("GUI-Strings.Vault-Title", 
                    "Vault #{vault}");
            // {vault} is replaced only in the default title; a custom name is used as stored, with
            // no placeholder replacement.
            title = title.replace("{vault}", String.valueOf(vaultData.getIdentifier().getVaultId()));
        }
        
        // Convertir el titulo usando MiniMessage
        title = legacySerializer.serialize(miniMessage.deserialize(title));
        
        // Traduce los códigos de color heredados
        title = ChatColor.translateAlternateColorCodes('&', title);
        
        // Trunca el título a 32 caracteres
        title = truncateTitle(title, 32);
        
        // Crear inventario
        Inventory inventory = Bukkit.createInventory(
            holder, vaultData.getSize(), title);
        
        // Establecer contenido
        inventory.setContents(vaultData.getContents());
        // The holder is linked to the inventory after creation, just as in the admin view.
        holder.setInventory(inventory);
        
        // Abrir para el jugador
        player.openInventory(inventory);
        
        // The message is sent after openInventory, so it follows the inventory opening.
        messageManager.send(player, "opened-vault", placeholders);
    }
    
    /**
     * Titles are shortened by counting only visible characters, while '§' codes pass through the
     * cut without counting.
     */
    private String truncateTitle(String title, int maxLength) {
        // A null title becomes an empty string and does not throw.
        if (title == null) return "";
        
        // Elimina los códigos de color para calcular la longitud real
        String cleanTitle = ChatColor.stripColor(title);
        
        // The visible length is checked first; for example, "§6Gold" has 4 visible characters and
        // is returned unchanged under a limit of 32.
        if (cleanTitle.length() <= maxLength) {
            return title; // Si el titulo limpio ya es lo suficientemente corto, devuelve el original
        }
        
        // Estrategia para truncar a la vez que se preservan los códigos de color
        StringBuilder result = new StringBuilder();
        // visibleLength counts only characters that show, and inColorCode marks that the previous
        // character was a '§' marker whose code letter comes next.
        int visibleLength = 0;
        boolean inColorCode = false;
        
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            
            // A '§' is treated as a marker only when another character follows it; a trailing '§'
            // falls through and is counted as visible.
            if (c == '§' && i + 1 < title.length()) {
                // Estamos en un código de color, añade tanto el marcador § como el código
                inColorCode = true;
                result.append(c);
                continue;
            }
            
            // The letter after '§' is copied without counting, so codes such as §a or §l never use
            // up the limit.
            if (inColorCode) {
                // Añade el código de color completo (la siguiente letra).
                result.append(c);
                inColorCode = false;
                continue;
            }
            
            // Estamos en un carácter regular, comprueba si hemos alcanzado nuestro limite.
            if (visibleLength >= maxLength) {
                // The loop stops at the first visible character past the limit. With a limit of 3,
                // "§aABCD" gives "§aABC", and any colour codes after that point are dropped too.
                break;
            }
            
            // Only here does a character count toward the limit, after it has been copied.
            result.append(c);
            visibleLength++;
        }
        
        // The result keeps every code that came before the cut point along with at most maxLength
        // visible characters.
        return result.toString();
    }
}
