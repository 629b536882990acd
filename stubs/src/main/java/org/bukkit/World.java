// Stand-in for the Bukkit API (no Minecraft server here): the one world; a dropped item is printed and kept in a list.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<ItemStack> droppedItems = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemStack dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item.clone());
        Bukkit.getServer().print("[world] dropped " + item.describe() + " at " + location);
        return item;
    }

    public List<ItemStack> getDroppedItems() {
        return droppedItems;
    }
}
