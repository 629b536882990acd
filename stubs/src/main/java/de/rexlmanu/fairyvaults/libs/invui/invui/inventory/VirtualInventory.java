// Stand-in for the FairyVaults plug-in (not available here): its inventory type, read from the stand-ins' item text.
package de.rexlmanu.fairyvaults.libs.invui.invui.inventory;

import org.bukkit.inventory.ItemStack;
import standin.server.ItemLines;

public class VirtualInventory {
    private final ItemStack[] items;

    private VirtualInventory(ItemStack[] items) {
        this.items = items;
    }

    public static VirtualInventory deserialize(byte[] data) {
        return new VirtualInventory(ItemLines.parse(data));
    }

    public ItemStack[] getUnsafeItems() {
        return items;
    }
}
