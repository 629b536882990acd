package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.fail;

import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

/**
 * Runs the stand-in server in-process on a folder, with the plug-in from the class path, and reads
 * what it prints.
 */
final class ServerHarness implements AutoCloseable {

    final File folder;
    /**
     * The server's print stream writes to this list while waitFor reads it on the test thread, so
     * it must allow reads while it grows.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private StandInServer server;
    /**
     * Index just after the last matched line. waitFor never matches that line or any before it
     * again.
     */
    private int mark;

    ServerHarness(File folder) {
        this.folder = folder;
    }

    ServerHarness start() throws Exception {
        boot();
        waitFor("Plugin loaded successfully");
        return this;
    }

    /** Starts the server without waiting for the plug-in. */
    void boot() throws Exception {
        // Only println(String) is recorded. Anything printed another way goes to the null stream
        // and is lost.
        server = StandInServer.start(folder, new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                lines.add(line);
            }
        });
    }

    /**
     * The line list and the mark carry over, so waitFor after a restart skips lines matched before
     * it.
     */
    ServerHarness restart() throws Exception {
        stop();
        return start();
    }

    void stop() {
        if (server != null) {
            server.stop();
            // Set to null so a second stop, such as close after an explicit stop, does nothing.
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    File dataFolder() {
        return new File(folder, "plugins/CocoVaults");
    }

    /** Sets a Settings.yml value for the next start or reload. */
    void setting(String path, Object value) throws Exception {
        YamlFile settings = new YamlFile(new File(dataFolder(), "Settings.yml"));
        settings.load();
        settings.set(path, value);
        settings.save();
    }

    /** Runs console lines, each on the main thread. */
    void run(String... consoleLines) {
        for (String line : consoleLines) {
            server.command(line);
        }
    }

    /** Waits for the next printed line, after the last one waited for, that contains the text. */
    String waitFor(String text) throws InterruptedException {
        // Gives up after 15 s, checking every 20 ms. On timeout the test fails and prints every
        // line so far.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (int i = mark; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    mark = i + 1;
                    return lines.get(i);
                }
            }
            Thread.sleep(20);
        }
        fail("No line with \"" + text + "\" after line " + mark + " in:\n" + String.join("\n", lines));
        // Never reached, because fail throws.
        return null;
    }

    /** Lines printed after the last one waited for. */
    List<String> since() {
        // This is a view, not a copy. Use it before more lines arrive: a CopyOnWriteArrayList
        // sublist throws ConcurrentModificationException once the list has grown.
        return lines.subList(mark, lines.size());
    }

    /** The items of a vault as its JSON file holds them now (NBT serialization, the default). */
    org.bukkit.inventory.ItemStack[] savedItems(String player, int vaultId) throws Exception {
        return savedItems("storage/", player, vaultId);
    }

    /** The same, for vaults under another JSONYAML-Route. */
    org.bukkit.inventory.ItemStack[] savedItems(String route, String player, int vaultId) throws Exception {
        // Path is <route><offline UUID of the name>/vault_<id>.json, so the route must end with a
        // slash, as in "storage/".
        File file = new File(dataFolder(), route + org.bukkit.Server.offlineUuid(player) + "/vault_" + vaultId + ".json");
        String data = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file.toPath()))
                .getAsJsonObject().get("data").getAsString();
        // Always read as NBT, whatever Serialization-Type is set to.
        return new com.zentelio.lite.cocovaults4.internal.serialization.NBTItemSerializer().deserialize(data);
    }
}
