// Stand-in for the Bukkit API (no Minecraft server here): an open screen, its top inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Player player, Inventory top, Inventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public String getTitle() {
        return top.getTitle();
    }

    public int countSlots() {
        return top.getSize() + 36;
    }

    /** The inventory a raw slot falls in: the top one first, then the player's. */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** Raw slots past the top inventory run over the player's storage (9-35), then his hotbar (0-8). */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }
}
