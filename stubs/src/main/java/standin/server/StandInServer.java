// Stand-in for the Minecraft server (none can be had here): starts the Bukkit stand-in in a folder, loads every
// plugins/*.jar (and, for tests, a plug-in whose plugin.yml is on the class path), enables the stand-ins of the
// other vault plug-ins whose folders exist under plugins/, answers SpigotMC's update endpoint from the file
// spigot-update.txt in the folder, and reads console lines (see Console) from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    /** Stand-ins of other plug-ins, enabled when plugins/<name>/ exists. */
    private static final Map<String, String> OTHER_PLUGINS = new LinkedHashMap<>();
    private static volatile File updateFolder;
    private static boolean urlHandlerInstalled;

    static {
        OTHER_PLUGINS.put("AxVaults", "com.artillexstudios.axvaults.AxVaults");
        OTHER_PLUGINS.put("FairyVaults", "de.rexlmanu.fairyvaults.FairyVaults");
        OTHER_PLUGINS.put("EnderVaults", "com.github.dig.endervaults.bukkit.EVBukkitPlugin");
    }

    private final Server server;
    private final Console console;
    private final List<Handler> handlers = new ArrayList<>();
    private boolean stopped;

    private StandInServer(File folder, PrintStream out) {
        this.server = new Server(folder, out);
        this.console = new Console(server);
    }

    public static StandInServer start(File folder, PrintStream out) throws IOException {
        StandInServer standIn = new StandInServer(folder, out);
        standIn.boot();
        return standIn;
    }

    private void boot() throws IOException {
        File folder = server.getWorldContainer();
        new File(folder, "logs").mkdirs();
        Bukkit.setServer(server);
        installUpdateEndpoint(folder);
        Logger logger = server.getLogger();
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
            old.close();
        }
        logger.setLevel(Level.ALL);
        Handler consoleHandler = new Handler() {
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    server.print(getFormatter().format(record).stripTrailing());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        consoleHandler.setLevel(Level.INFO);
        consoleHandler.setFormatter(new LineFormatter());
        // The file handler overwrites logs/latest.log on each start, where a real server first
        // archives the previous log in the logs folder.
        FileHandler fileHandler = new FileHandler(new File(folder, "logs/latest.log").getPath(), false);
        fileHandler.setLevel(Level.ALL);
        fileHandler.setEncoding("UTF-8");
        fileHandler.setFormatter(new LineFormatter());
        handlers.add(consoleHandler);
        handlers.add(fileHandler);
        handlers.forEach(logger::addHandler);

        server.getScheduler().start();
        server.getScheduler().callSync(() -> {
            loadPlugins(new File(folder, "plugins"));
            // Every loaded plug-in is enabled here in one pass. A real server uses the load
            // setting in plugin.yml to enable some plug-ins before the worlds and others after
            // them.
            for (Plugin plugin : server.getPluginManager().getPlugins()) {
                server.getPluginManager().enablePlugin(plugin);
            }
            logger.info("Done! Type a console line, or stop.");
        });
    }

    private void loadPlugins(File pluginsFolder) {
        pluginsFolder.mkdirs();
        OTHER_PLUGINS.forEach((name, className) -> {
            if (new File(pluginsFolder, name).isDirectory()) {
                load(new PluginDescriptionFile(name, "stand-in", className), getClass().getClassLoader(), pluginsFolder);
            }
        });
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Jars load in file-name order, where Bukkit orders plug-ins by the depend and
            // softdepend lists in their plugin.yml.
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jarFile = new JarFile(jar)) {
                    PluginDescriptionFile description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
                    load(description, new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()), pluginsFolder);
                } catch (Exception e) {
                    server.getLogger().log(Level.SEVERE, "Could not load " + jar, e);
                }
            }
        }
        try {
            Enumeration<URL> onClassPath = getClass().getClassLoader().getResources("plugin.yml");
            while (onClassPath.hasMoreElements()) {
                try (InputStream in = onClassPath.nextElement().openStream()) {
                    PluginDescriptionFile description = new PluginDescriptionFile(in);
                    if (server.getPluginManager().getPlugin(description.getName()) == null) {
                        load(description, getClass().getClassLoader(), pluginsFolder);
                    }
                }
            }
        } catch (IOException e) {
            server.getLogger().log(Level.SEVERE, "Could not read the class path", e);
        }
    }

    private void load(PluginDescriptionFile description, ClassLoader loader, File pluginsFolder) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
            server.getPluginManager().addPlugin(plugin);
            server.getLogger().info("Loading " + description.getName() + " v" + description.getVersion());
        } catch (Exception e) {
            server.getLogger().log(Level.SEVERE, "Could not load " + description.getName(), e);
        }
    }

    /** Runs one console line on the main thread and waits for it. */
    public void command(String line) {
        server.getScheduler().callSync(() -> console.handle(line));
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        server.getLogger().info("Stopping the server");
        server.getScheduler().callSync(() -> server.getPluginManager().disablePlugins());
        server.getScheduler().shutdown();
        server.getLogger().info("Server stopped");
        handlers.forEach(handler -> {
            server.getLogger().removeHandler(handler);
            handler.close();
        });
    }

    /** Serves https://api.spigotmc.org/legacy/update.php from spigot-update.txt; no other host is reachable. */
    private static synchronized void installUpdateEndpoint(File folder) {
        updateFolder = folder;
        if (urlHandlerInstalled) {
            return;
        }
        urlHandlerInstalled = true;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    public void connect() throws IOException {
                        if (!"api.spigotmc.org".equals(url.getHost())) {
                            throw new UnknownHostException(url.getHost() + " (the stand-in server has no network)");
                        }
                    }

                    public InputStream getInputStream() throws IOException {
                        connect();
                        File answer = new File(updateFolder, "spigot-update.txt");
                        if (!answer.isFile()) {
                            throw new UnknownHostException(url.getHost());
                        }
                        return Files.newInputStream(answer.toPath());
                    }
                };
            }
        });
    }

    private static final class LineFormatter extends Formatter {
        public String format(LogRecord record) {
            String name = record.getLoggerName();
            String prefix = name == null || name.equals("StandInServer") ? "" : "[" + name + "] ";
            StringBuilder line = new StringBuilder("[" + new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis()))
                    + " " + record.getLevel() + "]: " + prefix + ChatColor.stripColor(formatMessage(record)));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace.toString().stripTrailing());
            }
            return line.append('\n').toString();
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer standIn = start(folder, out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) {
                break;
            }
            if (!line.isBlank()) {
                try {
                    standIn.command(line);
                } catch (RuntimeException e) {
                    standIn.server.getLogger().log(Level.SEVERE, "Console line failed: " + line, e);
                }
            }
        }
        standIn.stop();
        System.exit(0);
    }
}
