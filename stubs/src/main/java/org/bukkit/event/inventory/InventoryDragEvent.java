// Stand-in for the Bukkit API (no Minecraft server here): the cursor's stack spread over several slots.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;
    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots, ItemStack oldCursor) {
        super(view);
        this.rawSlots = rawSlots;
        this.oldCursor = oldCursor;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }
}
