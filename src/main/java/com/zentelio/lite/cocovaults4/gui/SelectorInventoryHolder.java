/*
 * Ties a Bukkit inventory to the VaultSelectorGUI that built it, so code holding only the
 * inventory can check its holder type and reach that GUI.
 */
package com.zentelio.lite.cocovaults4.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Custom InventoryHolder para identificar inventarios de selección de bóvedas.
 */
public class SelectorInventoryHolder implements InventoryHolder {
    private final VaultSelectorGUI gui;
    private Inventory inventory;
    
    public SelectorInventoryHolder(VaultSelectorGUI gui) {
        this.gui = gui;
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    /**
     * Needed because the holder is created before its inventory; until this runs, getInventory
     * returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
    
    public VaultSelectorGUI getGui() {
        return gui;
    }
}
