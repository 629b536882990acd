// Stand-in for the Bukkit API (no Minecraft server here): a player's 36 slots, 0-8 being the hotbar, 0 the held one.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    public PlayerInventory(Player owner) {
        super(owner, 36, owner.getName());
    }

    public int getHeldItemSlot() {
        // This is always slot 0 here; Bukkit returns the selected hotbar slot.
        return 0;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(getHeldItemSlot());
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(getHeldItemSlot(), item);
    }
}
