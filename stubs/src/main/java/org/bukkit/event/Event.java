// Stand-in for the Bukkit API (no Minecraft server here): something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
