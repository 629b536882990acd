// Stand-in for the Minecraft server (none can be had here): players, plug-ins, commands, scheduler and output.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<String, UUID> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final World world = new World("world");
    private final Logger logger;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("[CONSOLE] " + message);
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder.getAbsoluteFile();
        this.out = out;
        this.logger = Logger.getLogger("StandInServer");
        loadKnownPlayers();
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * The port is fixed at 25565 in this stub, whatever the server would be configured with in
     * Bukkit.
     */
    public int getPort() {
        return 25565;
    }

    public File getWorldContainer() {
        return folder;
    }

    public World getWorld() {
        return world;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    /**
     * Bukkit's getPlayerExact ignores case; this stub finds the player by the lowercased name and
     * then gives null unless the case also matches.
     */
    public Player getPlayerExact(String name) {
        Player player = online.get(name.toLowerCase());
        return player != null && player.getName().equals(name) ? player : null;
    }

    /**
     * Bukkit's getPlayer falls back to the online player whose name starts with the given text;
     * this stub matches only the whole name, without regard to case.
     */
    public Player getPlayer(String name) {
        return online.get(name.toLowerCase());
    }

    public synchronized boolean isKnown(UUID uuid) {
        return known.containsValue(uuid);
    }

    /**
     * An unknown name always gets the offline-mode UUID here, even where a Bukkit server in online
     * mode would look up the player's profile. A known name must also match in case.
     */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (Map.Entry<String, UUID> entry : known.entrySet()) {
            if (entry.getKey().equals(name)) {
                return offline(entry.getKey(), entry.getValue(), true);
            }
        }
        return offline(name, offlineUuid(name), false);
    }

    public synchronized OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> players = new ArrayList<>();
        known.forEach((name, uuid) -> {
            Player player = getPlayerExact(name);
            players.add(player != null ? player : offline(name, uuid, true));
        });
        return players.toArray(new OfflinePlayer[0]);
    }

    private OfflinePlayer offline(String name, UUID uuid, boolean played) {
        return new OfflinePlayer() {
            public String getName() {
                return name;
            }

            public UUID getUniqueId() {
                return uuid;
            }

            public boolean isOnline() {
                return false;
            }

            public boolean hasPlayedBefore() {
                return played;
            }
        };
    }

    /** Offline-mode servers derive a player's UUID from his name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name) {
        Player existing = getPlayer(name);
        if (existing != null) {
            return existing;
        }
        UUID uuid;
        synchronized (this) {
            uuid = known.computeIfAbsent(name, Server::offlineUuid);
            saveKnownPlayers();
        }
        Player player = new Player(this, name, uuid);
        online.put(name.toLowerCase(), player);
        print("[" + name + " joins] " + uuid);
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        online.remove(player.getName().toLowerCase());
        player.setOnline(false);
        print("[" + player.getName() + " leaves]");
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54, not " + size);
        }
        return new Inventory(holder, size, title);
    }

    public void registerCommand(String name, PluginCommand command) {
        commands.put(name.toLowerCase(), command);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void unregisterCommands(org.bukkit.plugin.Plugin plugin) {
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
        return command.execute(sender, parts[0], args);
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        if (command == null || parts.length == 1) {
            List<String> names = new ArrayList<>();
            commands.forEach((name, c) -> {
                if (name.startsWith(parts[0].toLowerCase())) {
                    names.add(name);
                }
            });
            return names;
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private File knownPlayersFile() {
        return new File(folder, "known-players.txt");
    }

    private void loadKnownPlayers() {
        File file = knownPlayersFile();
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2) {
                    known.put(parts[0], UUID.fromString(parts[1]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    private void saveKnownPlayers() {
        StringBuilder text = new StringBuilder();
        known.forEach((name, uuid) -> text.append(name).append(' ').append(uuid).append('\n'));
        try {
            folder.mkdirs();
            Files.writeString(knownPlayersFile().toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + knownPlayersFile(), e);
        }
    }
}
