// Stand-in for the Bukkit API (no Minecraft server here): an event a listener can stop.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
