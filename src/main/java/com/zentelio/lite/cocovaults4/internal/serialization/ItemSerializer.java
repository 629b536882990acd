/*
 * Contract for converting item arrays to and from strings, checking emptiness and naming the
 * format.
 */
package com.zentelio.lite.cocovaults4.internal.serialization;

import org.bukkit.inventory.ItemStack;

public interface ItemSerializer {
    
    String serialize(ItemStack[] items) throws Exception;
    
    ItemStack[] deserialize(String data) throws Exception;
    
    boolean isEmpty(ItemStack[] items);
    
    String getType();
}
