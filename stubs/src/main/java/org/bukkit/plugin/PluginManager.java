// Stand-in for the Bukkit API (no Minecraft server here): the plug-ins, enabling and disabling them, and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(registration -> registration.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
        server.unregisterCommands(plugin);
    }

    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            disablePlugin(all[i]);
        }
    }

    /** Finds each public method marked @EventHandler that takes one event. */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        List<Registration> added = new ArrayList<>();
        // Only public methods are found in this stub, where Bukkit also registers handlers
        // declared non-public on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            added.add(new Registration(plugin, listener, method, (Class<? extends Event>) method.getParameterTypes()[0], handler));
        }
        handlers.addAll(added);
    }

    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : handlers) {
            // Any handler whose parameter type is the event's class or a supertype matches in this
            // stub, where Bukkit looks up the handler list the event class declares and refuses
            // registration for a class without one.
            if (registration.type.isInstance(event)) {
                matching.add(registration);
            }
        }
        matching.sort(Comparator.comparing(registration -> registration.handler.priority()));
        for (Registration registration : matching) {
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Registration {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<? extends Event> type;
        final EventHandler handler;

        Registration(Plugin plugin, Listener listener, Method method, Class<? extends Event> type, EventHandler handler) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.type = type;
            this.handler = handler;
        }
    }
}
