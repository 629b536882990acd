/*
 * Builds /cv tab-completion suggestions from how many arguments are typed, the first and second
 * words, and the player's permissions. It then keeps only the suggestions that start with the last
 * typed word, ignoring case. onTabComplete chooses the candidate list, vaultNumbers turns the
 * player's available vault ids into sorted strings, adminOptions handles everything after "admin",
 * and filter does the final prefix match. Console senders get only "help", and only for the first
 * argument.
 */
package com.zentelio.lite.cocovaults4.commands;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.internal.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completes /cv argument by argument with what CocoVaultsCommand accepts and the sender may use.
 */
public class CocoVaultsTabCompleter implements TabCompleter {

    /**
     * Returned unchanged for the second argument after "admin"; filter keeps this order, so
     * players see the sub-commands in this order.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = Arrays.asList("reload", "view", "forceopen", "migrate", "import");
    /**
     * Offered as migrate source and target names; the target list drops whichever one matches the
     * typed source, ignoring case.
     */
    private static final List<String> STORAGE_TYPES = Arrays.asList("JSON", "YAML");

    private final Main plugin;

    public CocoVaultsTabCompleter(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // Every other sub-command answers only-players from the console.
        if (!(sender instanceof Player)) {
            if (args.length == 1) {
                options.add("help");
            }
            // The console has no options past the first word, so it gets an empty list for every
            // later argument.
            return filter(options, args[args.length - 1]);
        }
        Player player = (Player) sender;
        PermissionManager permissions = plugin.getPermissionManager();
        // args always holds at least the word being typed, so args[0] is the sub-command; only the
        // args.length == 1 branch treats it as still partial.
        String sub = args[0].toLowerCase();

        if (args.length == 1) {
            options.add("help");
            if (permissions.hasOpenVaultPermission(player)) {
                options.add("gui");
            }
            if (permissions.hasRenamePermission(player)) {
                options.add("rename");
            }
            if (permissions.hasIconPermission(player)) {
                options.add("icon");
            }
            if (permissions.hasAdminPermission(player)) {
                options.add("admin");
            }
            // Vault numbers come after the word sub-commands, so a player with open permission and
            // vaults 1 to 3 sees help, gui, 1, 2, 3.
            if (permissions.hasOpenVaultPermission(player)) {
                options.addAll(vaultNumbers(player));
            }
        } else if ((sub.equals("rename") && permissions.hasRenamePermission(player))
                || (sub.equals("icon") && permissions.hasIconPermission(player))) {
            // The condition above rechecks the permission for the typed sub-command, so typing
            // rename or icon without it yields no suggestions.
            if (args.length == 2) {
                options.addAll(vaultNumbers(player));
            } else if (args.length == 3 && sub.equals("icon")) {
                options.add("HAND");
                for (Material material : Material.values()) {
                    if (material.isItem()) {
                        options.add(material.name());
                    }
                }
            }
        } else if (sub.equals("admin") && permissions.hasAdminPermission(player)) {
            // Reached only with admin permission; without it the list stays empty and nothing is
            // suggested.
            options.addAll(adminOptions(args));
        }
        return filter(options, args[args.length - 1]);
    }

    private List<String> adminOptions(String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 2) {
            // Returns the shared constant list instead of options; the caller only copies it with
            // addAll, so it is never changed.
            return ADMIN_SUBCOMMANDS;
        }
        String adminSub = args[1].toLowerCase();
        // view takes the player at args[2]; forceopen takes the vault number at args[2] and the
        // online player at args[3], so names are offered only at length 4.
        if (args.length == 3 && adminSub.equals("view")) {
            for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
                // Offline players with no recorded name are skipped so no null reaches the list.
                if (known.getName() != null) {
                    options.add(known.getName());
                }
            }
        } else if (args.length == 4 && adminSub.equals("forceopen")) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                options.add(online.getName());
            }
        } else if (args.length == 3 && adminSub.equals("migrate")) {
            options.addAll(STORAGE_TYPES);
        } else if (args.length == 4 && adminSub.equals("migrate")) {
            for (String type : STORAGE_TYPES) {
                // Example: "/cv admin migrate yaml " gives args [admin, migrate, yaml, ""], length
                // 4, so only JSON is offered.
                if (!type.equalsIgnoreCase(args[2])) {
                    options.add(type);
                }
            }
        } else if (args.length == 3 && adminSub.equals("import")) {
            // The TreeSet sorts the importer keys alphabetically, giving a stable order whatever
            // the map's own order.
            options.addAll(new TreeSet<>(plugin.getImporterManager().getImporters().keySet()));
        }
        return options;
    }

    private List<String> vaultNumbers(Player player) {
        List<String> numbers = new ArrayList<>();
        // The TreeSet sorts the ids numerically and drops duplicates before they become strings,
        // so 3, 1, 2 becomes "1", "2", "3".
        for (int vaultId : new TreeSet<>(plugin.getPermissionManager().getAvailableVaults(player))) {
            numbers.add(String.valueOf(vaultId));
        }
        return numbers;
    }

    private List<String> filter(List<String> options, String typed) {
        List<String> matching = new ArrayList<>();
        for (String option : options) {
            // Case-insensitive prefix match: an empty last argument, as right after a space, keeps
            // every option, and "diamond_s" keeps DIAMOND_SWORD.
            if (option.toLowerCase().startsWith(typed.toLowerCase())) {
                matching.add(option);
            }
        }
        return matching;
    }
}
