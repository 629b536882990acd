// Stand-in for the Bukkit API (no Minecraft server here): the one world; a dropped item is printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemStack dropItemNaturally(Location location, ItemStack item) {
        // Bukkit spawns an Item entity and returns it; this stub only prints.
        Bukkit.getServer().print("[world] dropped " + item.describe() + " at " + location);
        return item;
    }
}
