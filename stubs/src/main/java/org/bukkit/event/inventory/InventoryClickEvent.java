// Stand-in for the Bukkit API (no Minecraft server here): a click on a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean shift;
    private final int hotbarButton;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shift, int hotbarButton, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.shift = shift;
        this.hotbarButton = hotbarButton;
        this.action = action;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return view.convertSlot(rawSlot);
    }

    /**
     * A negative raw slot, such as a click outside the window, falls in the top inventory in this
     * stub, where Bukkit returns null.
     */
    public Inventory getClickedInventory() {
        return view.getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getSlot());
    }

    public ItemStack getCursor() {
        return view.getPlayer().getItemOnCursor();
    }

    public boolean isShiftClick() {
        return shift;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }

    public InventoryAction getAction() {
        return action;
    }
}
