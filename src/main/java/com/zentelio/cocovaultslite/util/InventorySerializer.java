package com.zentelio.cocovaultslite.util;

import com.zentelio.cocovaultslite.Main;
import com.zentelio.cocovaultslite.internal.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * InventorySerializer - Handles the serialization and deserialization of inventories.
 *
 * This class converts inventories and single ItemStacks to and from GZIP-compressed,
 * Base64-encoded strings, using Bukkit object streams so item meta
 * like enchantments, custom names, lore, etc. is kept.
 */
public class InventorySerializer {
    private static LogManager logManager;

    /**
     * Constructor for InventorySerializer.
     * @param plugin The main plugin instance.
     * @param logManager The logging utility.
     */
    public InventorySerializer(Main plugin, LogManager logManager) {
        // The static methods log through this field, so an instance must be created before any of
        // them can fail. Otherwise the catch blocks throw NullPointerException instead.
        InventorySerializer.logManager = logManager;
    }

    /**
     * Serializes an entire inventory to a Base64 string.
     * Empty slots are written as AIR stacks.
     * @param inventory The inventory to serialize.
     * @return A Base64-encoded string representation of the inventory.
     */
    public static String serializeInventory(Inventory inventory) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(gzipOutputStream)) {

            // The slot count goes first so deserializeInventory knows the inventory size and how
            // many objects follow.
            dataOutput.writeInt(inventory.getSize());

            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                // Every slot writes exactly one object so the reader's count matches. Empty or
                // null slots become AIR.
                dataOutput.writeObject(item != null && item.getType() != Material.AIR ? item : new ItemStack(Material.AIR));
            }

            dataOutput.flush();
            // The GZIP trailer must be written before the bytes are taken. Closing happens only
            // when the try block exits, after toByteArray, so without finish() the data would lack
            // its trailer and fail to decompress.
            gzipOutputStream.finish();
            byte[] serializedData = outputStream.toByteArray();

            return Base64.getEncoder().encodeToString(serializedData);
        } catch (IOException e) {
            logManager.error("Inventory serialization failed", e);
            throw new IllegalStateException("Inventory serialization failed", e);
        }
    }

    /**
     * Deserializes a Base64 string back into an inventory.
     * @param base64 The Base64 string to convert back into an inventory.
     * @param title The title for the new inventory.
     * @return The deserialized inventory.
     */
    public static Inventory deserializeInventory(String base64, String title) {
        // Malformed Base64 throws IllegalArgumentException from the decoder, which is not caught
        // here. Input without a GZIP header fails as an IOException.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
             GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(gzipInputStream)) {

            int size = dataInput.readInt();
            Inventory inventory = Bukkit.createInventory(null, size, title);

            // Reads exactly as many objects as the stored size. A shorter stream ends in an
            // IOException, rethrown as IllegalStateException.
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = (ItemStack) dataInput.readObject();
                inventory.setItem(i, item);
            }

            return inventory;
        } catch (IOException | ClassNotFoundException e) {
            logManager.error("Inventory deserialization failed", e);
            throw new IllegalStateException("Inventory deserialization failed", e);
        }
    }

    /**
     * Serializes a single ItemStack to a Base64 string.
     * @param item The ItemStack to serialize.
     * @return A Base64-encoded string representation of the item.
     */
    public static String serializeItemStack(ItemStack item) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(gzipOutputStream)) {
            dataOutput.writeObject(item);
            dataOutput.flush();
            // Same order as in serializeInventory: flush the object stream, then finish the GZIP
            // stream, then read the bytes.
            gzipOutputStream.finish();
            byte[] serializedData = outputStream.toByteArray();
            return Base64.getEncoder().encodeToString(serializedData);
        } catch (IOException e) {
            logManager.error("Item stack serialization failed", e);
            throw new IllegalStateException("Item stack serialization failed", e);
        }
    }

    /**
     * Deserializes a Base64 string back into an ItemStack.
     * @param base64 The Base64 string to convert back into an item.
     * @return The deserialized ItemStack.
     */
    public static ItemStack deserializeItemStack(String base64) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
             GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(gzipInputStream)) {
            // Data holding some other object fails the cast with ClassCastException, which is not
            // caught.
            return (ItemStack) dataInput.readObject();
        } catch (IOException | ClassNotFoundException e) {
            logManager.error("Item stack deserialization failed", e);
            throw new IllegalStateException("Item stack deserialization failed", e);
        }
    }
}
