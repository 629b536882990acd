// Stand-in for the Bukkit API (no Minecraft server here): a scheduled task.
package org.bukkit.scheduler;

/**
 * Only cancel; Bukkit's also has getTaskId, getOwner, isSync, isCancelled.
 */
public interface BukkitTask {
    void cancel();
}
