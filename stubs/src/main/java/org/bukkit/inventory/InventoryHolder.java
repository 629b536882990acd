// Stand-in for the Bukkit API (no Minecraft server here): what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
