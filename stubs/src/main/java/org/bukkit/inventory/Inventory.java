// Stand-in for the Bukkit API (no Minecraft server here): a fixed number of item slots with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public synchronized ItemStack getItem(int index) {
        return slots[index] == null ? null : slots[index].clone();
    }

    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public synchronized ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            copy[i] = slots[i] == null ? null : slots[i].clone();
        }
        return copy;
    }

    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    /** Slots in the order a shift-click or an added item fills them. */
    protected int[] fillOrder() {
        int[] order = new int[slots.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /** Puts the items into matching stacks first, then into empty slots; returns what did not fit by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item throws NullPointerException here; Bukkit rejects it with
            // IllegalArgumentException.
            ItemStack rest = items[i].clone();
            int max = rest.getMaxStackSize();
            for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
                for (int slot : fillOrder()) {
                    ItemStack current = slots[slot];
                    if (pass == 0 && current != null && current.isSimilar(rest) && current.getAmount() < max) {
                        int moved = Math.min(max - current.getAmount(), rest.getAmount());
                        current.setAmount(current.getAmount() + moved);
                        rest.setAmount(rest.getAmount() - moved);
                    } else if (pass == 1 && current == null) {
                        int moved = Math.min(max, rest.getAmount());
                        ItemStack placed = rest.clone();
                        placed.setAmount(moved);
                        slots[slot] = placed;
                        rest.setAmount(rest.getAmount() - moved);
                    }
                    if (rest.getAmount() == 0) {
                        break;
                    }
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
