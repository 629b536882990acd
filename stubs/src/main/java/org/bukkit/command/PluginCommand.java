// Stand-in for the Bukkit API (no Minecraft server here): a plug-in's command with its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, JavaPlugin plugin) {
        super(name, usage);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor != null ? executor : plugin;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException when the plug-in is disabled; this stub sends the
        // message and returns false. Bukkit also checks the command's permission first, which this
        // stub omits.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
            return false;
        }
        // Bukkit wraps an exception from the executor in a CommandException; here it propagates
        // unchanged.
        boolean handled = getExecutor().onCommand(sender, this, label, args);
        if (!handled && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null) {
            result = completer.onTabComplete(sender, this, alias, args);
        } else if (getExecutor() instanceof TabCompleter) {
            result = ((TabCompleter) getExecutor()).onTabComplete(sender, this, alias, args);
        }
        if (result == null) {
            // The server's default: names of online players that start with the last argument.
            result = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            // Unlike Bukkit, this stub neither sorts the names nor skips players the sender cannot
            // see. With no arguments it lists every online player, where Bukkit gives an empty
            // list.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }
}
