/*
 * Registers the Base64 and NBT serializers under the lowercase keys "base64" and "nbt" and holds
 * one active choice. setSerializationType selects a serializer by name, ignoring case, and falls
 * back to Base64 with an error log for unknown names. getSerializer also falls back to Base64 if
 * no type was ever set.
 */
package com.zentelio.lite.cocovaults4.internal.serialization;

import com.zentelio.lite.cocovaults4.internal.LogManager;

import java.util.HashMap;
import java.util.Map;

public class SerializerFactory {
    
    private final LogManager logManager;
    private final Map<String, ItemSerializer> serializers;
    private ItemSerializer activeSerializer;
    
    public SerializerFactory(LogManager logManager) {
        this.logManager = logManager;
        this.serializers = new HashMap<>();
        
        serializers.put("base64", new Base64ItemSerializer());
        
        serializers.put("nbt", new NBTItemSerializer());
    }
    
    public void setSerializationType(String type) {
        // Lowercasing lets "NBT" or "Base64" from config match the keys; a null type throws
        // NullPointerException here.
        String lowerType = type.toLowerCase();
        ItemSerializer serializer = serializers.get(lowerType);
        
        if (serializer == null) {
            logManager.error("Unknown serialization type: " + type + ". Using Base64 by default.");
            activeSerializer = serializers.get("base64");
        } else {
            activeSerializer = serializer;
            logManager.info("Serialization type: " + serializer.getType());
        }
    }
    
    /**
     * Once the fallback is assigned it persists, so the warning is logged at most once unless the
     * field is reset.
     */
    public ItemSerializer getSerializer() {
        if (activeSerializer == null) {
            logManager.warning("Serializer not initialized. Using Base64 by default.");
            activeSerializer = serializers.get("base64");
        }
        return activeSerializer;
    }
}
