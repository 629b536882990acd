package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults4.internal.config.PluginVersion;
import com.zentelio.lite.cocovaults4.internal.serialization.Base64ItemSerializer;
import com.zentelio.lite.cocovaults4.internal.serialization.ItemSerializer;
import com.zentelio.lite.cocovaults4.internal.serialization.NBTItemSerializer;
import com.zentelio.lite.cocovaults4.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path dir;

    @Test
    void concurrentAtomicWritesLeaveOneWholeFile() throws Exception {
        File file = new File(dir.toFile(), "player/vault_1.json");
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            String content = String.valueOf(i).repeat(100_000);
            writes.add(CompletableFuture.runAsync(() -> {
                try {
                    FileUtils.writeAtomic(file, content);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
        }
        CompletableFuture.allOf(writes.toArray(new CompletableFuture[0])).join();
        String saved = Files.readString(file.toPath());
        assertEquals(saved.substring(0, saved.length() / 100_000).repeat(100_000), saved);
        assertEquals(1, file.getParentFile().list().length, "no temporary file is left");
    }

    @Test
    void updateTypeFollowsTheFirstChangedPart() {
        assertEquals(PluginVersion.UpdateType.MINOR, new PluginVersion("4.0.2", "4.1.0").getUpdateType());
        assertEquals(PluginVersion.UpdateType.MAJOR, new PluginVersion("3.9.9", "4.0.0").getUpdateType());
        assertEquals(PluginVersion.UpdateType.PATCH, new PluginVersion("4.0.1", "4.0.2").getUpdateType());
        assertFalse(new PluginVersion("4.0.3", "4.0.2").isOutdated(), "a newer recorded version is left alone");
        assertFalse(new PluginVersion("4.0.2-BETA", "4.0.2").isOutdated());
    }

    @Test
    void serializersKeepSlotsAndMeta() throws Exception {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§6Blade \"one\"");
        meta.setLore(List.of("§7first", "second, with comma"));
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        ((Damageable) meta).setDamage(12);
        sword.setItemMeta(meta);
        ItemStack[] items = {null, sword, new ItemStack(Material.APPLE, 64), null, null};
        for (ItemSerializer serializer : new ItemSerializer[]{new NBTItemSerializer(), new Base64ItemSerializer()}) {
            assertArrayEquals(items, serializer.deserialize(serializer.serialize(items)), serializer.getType());
            assertTrue(serializer.serialize(new ItemStack[3]).isEmpty());
            assertEquals(0, serializer.deserialize("").length);
        }
    }
}
