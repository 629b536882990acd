/*
 * Stores an item array as an NBT compound holding a "length" integer plus one "slot_i" compound
 * for each non-null item. It renders that compound as a string, encodes it as UTF-8, gzips it and
 * Base64-encodes the result. deserialize inflates and parses the string back, then rebuilds an
 * array of the stored length with items only in the slots that were written. Empty input handling
 * matches the Base64 serializer: an empty or all-null array becomes "", and "" or null becomes a
 * zero-length array.
 */
package com.zentelio.lite.cocovaults4.internal.serialization;

import com.zentelio.shaded.nbtapi.NBT;
import com.zentelio.shaded.nbtapi.iface.ReadWriteNBT;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.inventory.ItemStack;

public class NBTItemSerializer implements ItemSerializer {
    
    @Override
    public String serialize(ItemStack[] items) throws Exception {
        if (isEmpty(items)) {
            return "";
        }
        
        ReadWriteNBT container = NBT.createNBTObject();
        container.setInteger("length", items.length);
        
        for (int i = 0; i < items.length; i++) {
            // Null slots get no compound; the stored length lets deserialize restore the gaps. For
            // example, [sword, null, apple] stores length 3 with slot_0 and slot_2 only.
            if (items[i] != null) {
                ReadWriteNBT itemNBT = NBT.itemStackToNBT(items[i]);
                ReadWriteNBT slotCompound = container.getOrCreateCompound("slot_" + i);
                // The item's tags are merged into a newly created slot compound, so each slot
                // holds exactly one item's data.
                slotCompound.mergeCompound(itemNBT);
            }
        }
        
        // The string form produced here is what NBT.parseNBT reads back during deserialization.
        String nbtString = container.toString();
        
        byte[] bytes = nbtString.getBytes("UTF-8");
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
        gzipStream.write(bytes);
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
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        
        // The decompressed size is not known in advance, so the stream is drained in 1024-byte
        // chunks until read returns -1.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = gzipStream.read(buffer)) != -1) {
            resultStream.write(buffer, 0, len);
        }
        gzipStream.close();
        
        String nbtString = resultStream.toString("UTF-8");
        
        ReadWriteNBT container = NBT.parseNBT(nbtString);
        
        int arrayLength = container.getInteger("length");
        ItemStack[] items = new ItemStack[arrayLength];
        
        for (int i = 0; i < arrayLength; i++) {
            ReadWriteNBT slotCompound = container.getCompound("slot_" + i);
            // Both a null compound and one with no keys count as an empty slot and leave that
            // array entry null.
            if (slotCompound != null && !slotCompound.getKeys().isEmpty()) {
                items[i] = NBT.itemStackFromNBT(slotCompound);
            }
        }
        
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
        return "NBT";
    }
}
