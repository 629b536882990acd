/*
 * Turns an item array into text by writing its length and each slot object through a Bukkit object
 * stream into gzip, then Base64-encoding the compressed bytes. deserialize undoes these steps in
 * reverse order. An empty or all-null array serializes to "", and "" or null deserializes to a
 * zero-length array, so such an array does not keep its original length on a round trip.
 */
package com.zentelio.lite.cocovaults4.internal.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class Base64ItemSerializer implements ItemSerializer {
    
    @Override
    public String serialize(ItemStack[] items) throws Exception {
        if (isEmpty(items)) {
            return "";
        }
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
        BukkitObjectOutputStream bukkitStream = new BukkitObjectOutputStream(gzipStream);
        
        // The count goes first so deserialize knows how many readObject calls to make. Null slots
        // are written as null objects, which keeps item positions intact.
        bukkitStream.writeInt(items.length);
        
        for (ItemStack item : items) {
            bukkitStream.writeObject(item);
        }
        
        // Closing the stack before toByteArray flushes buffered data and writes the gzip trailer;
        // reading the bytes earlier would give incomplete data.
        bukkitStream.close();
        gzipStream.close();
        
        byte[] compressedBytes = byteStream.toByteArray();
        return Base64.getEncoder().encodeToString(compressedBytes);
    }
    
    @Override
    public ItemStack[] deserialize(String data) throws Exception {
        if (data == null || data.isEmpty()) {
            return new ItemStack[0];
        }
        
        byte[] compressedBytes = Base64.getDecoder().decode(data);
        
        ByteArrayInputStream byteStream = new ByteArrayInputStream(compressedBytes);
        GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
        BukkitObjectInputStream bukkitStream = new BukkitObjectInputStream(gzipStream);
        
        // Input that was not produced by serialize fails here or in decoding, and the exception
        // propagates to the caller.
        int length = bukkitStream.readInt();
        ItemStack[] items = new ItemStack[length];
        
        for (int i = 0; i < length; i++) {
            items[i] = (ItemStack) bukkitStream.readObject();
        }
        
        bukkitStream.close();
        gzipStream.close();
        
        return items;
    }
    
    @Override
    public boolean isEmpty(ItemStack[] items) {
        if (items == null || items.length == 0) {
            return true;
        }
        
        for (ItemStack item : items) {
            if (item != null) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public String getType() {
        return "Base64";
    }
}
