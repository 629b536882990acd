/*
 * Holds one vault's item slots plus an optional display name and icon, along with a last-access
 * timestamp and a dirty flag. Fields are volatile so other threads see updates, while methods that
 * read or replace the slot array synchronize on the instance. Setting the name or icon marks the
 * vault dirty, and markClean or setDirty(false) clears the flag.
 */
package com.zentelio.lite.cocovaults4.internal.vault;

import java.util.Arrays;

import org.bukkit.inventory.ItemStack;

public class VaultData {
    
    private final VaultIdentifier identifier;
    /**
     * May be null when a constructor is handed null; readers then treat the vault as size empty
     * slots.
     */
    private volatile ItemStack[] contents;
    private final int size;
    private volatile long lastAccess;
    private volatile String customName;
    private volatile ItemStack customIcon;
    private volatile boolean dirty;
    
    public VaultData(VaultIdentifier identifier, int size) {
        this.identifier = identifier;
        this.size = size;
        this.contents = new ItemStack[size];
        this.lastAccess = System.currentTimeMillis();
        this.customName = null;
        this.customIcon = null;
        this.dirty = false;
    }
    
    public VaultData(VaultIdentifier identifier, ItemStack[] contents, int size) {
        this.identifier = identifier;
        // The caller's array is kept as is rather than copied, so later edits to that array show
        // up here.
        this.contents = contents;
        this.size = size;
        this.lastAccess = System.currentTimeMillis();
        this.customName = null;
        this.customIcon = null;
        this.dirty = false;
    }
    
    public VaultData(VaultIdentifier identifier, ItemStack[] contents, int size, String customName, ItemStack customIcon) {
        this.identifier = identifier;
        this.contents = contents;
        this.size = size;
        this.lastAccess = System.currentTimeMillis();
        this.customName = customName;
        this.customIcon = customIcon;
        this.dirty = false;
    }
    
    public VaultIdentifier getIdentifier() {
        return identifier;
    }
    
    public synchronized ItemStack[] getContents() {
        // Returns a copy that callers can change freely; a null array yields a fresh array of size
        // empty slots.
        return contents != null ? Arrays.copyOf(contents, contents.length) : new ItemStack[size];
    }
    
    /**
     * Hands out the live array with no copy and no lock.
     */
    public ItemStack[] getContentsRaw() {
        return contents;
    }
    
    public synchronized void setContents(ItemStack[] contents) {
        // Stores a copy and refreshes the access time but leaves the dirty flag as it was.
        this.contents = contents != null ? Arrays.copyOf(contents, contents.length) : new ItemStack[size];
        updateAccess();
    }
    
    public int getSize() {
        return size;
    }
    
    public long getLastAccess() {
        return lastAccess;
    }
    
    public void updateAccess() {
        this.lastAccess = System.currentTimeMillis();
    }
    
    public String getCustomName() {
        return customName;
    }
    
    public void setCustomName(String customName) {
        this.customName = customName;
        // A name change counts as an unsaved edit.
        setDirty(true);
    }
    
    public ItemStack getCustomIcon() {
        return customIcon;
    }
    
    public void setCustomIcon(ItemStack customIcon) {
        this.customIcon = customIcon;
        setDirty(true);
    }
    
    public boolean hasCustomName() {
        // An empty string counts as no name, the same as null.
        return customName != null && !customName.isEmpty();
    }
    
    public boolean hasCustomIcon() {
        return customIcon != null;
    }
    
    public boolean isDirty() {
        return dirty;
    }
    
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    public void markClean() {
        this.dirty = false;
    }
    
    public synchronized boolean isEmpty() {
        if (contents == null) return true;
        for (ItemStack item : contents) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }
    
    public synchronized int getItemCount() {
        if (contents == null) return 0;
        int count = 0;
        for (ItemStack item : contents) {
            if (item != null) {
                count++;
            }
        }
        return count;
    }
    
    public int getFreeSlots() {
        // Subtracts from size rather than from the array length, so 27 slots holding 5 stacks
        // gives 22.
        return size - getItemCount();
    }
}
