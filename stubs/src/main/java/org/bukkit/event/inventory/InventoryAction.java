// Stand-in for the Bukkit API (no Minecraft server here): what a click does.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP, HOTBAR_MOVE_AND_READD
}
