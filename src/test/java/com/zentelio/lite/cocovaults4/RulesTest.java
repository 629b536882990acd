/*
 * Checks two rules without a server. PluginVersion takes the recorded version first and the
 * current one second; it picks the update type and decides when the recorded version counts as
 * outdated. Each item serializer must round-trip a slot array, keeping its null slots and its item
 * meta, and must map an all-null array and an empty string to empty results.
 */
package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.lite.cocovaults4.internal.config.PluginVersion;
import com.zentelio.lite.cocovaults4.internal.serialization.Base64ItemSerializer;
import com.zentelio.lite.cocovaults4.internal.serialization.ItemSerializer;
import com.zentelio.lite.cocovaults4.internal.serialization.NBTItemSerializer;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void updateTypeFollowsTheFirstChangedPart() {
        // From 4.0.2 to 4.1.0 the major parts match and the minor part is the first that differs,
        // so the result is MINOR even though the patch part changes too.
        assertEquals(PluginVersion.UpdateType.MINOR, new PluginVersion("4.0.2", "4.1.0").getUpdateType());
        assertFalse(new PluginVersion("4.0.3", "4.0.2").isOutdated(), "a newer recorded version is left alone");
        // A pre-release suffix on a recorded version with the same numbers is not outdated.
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
            // Comparing the Arrays.toString text checks that the nulls at indexes 0, 3 and 4 and
            // the sword's meta survive; the serializer's type labels the failing case.
            assertEquals(Arrays.toString(items), Arrays.toString(serializer.deserialize(serializer.serialize(items))), serializer.getType());
            // An array holding only nulls serializes to an empty string, and an empty string reads
            // back as zero slots.
            assertTrue(serializer.serialize(new ItemStack[3]).isEmpty());
            assertEquals(0, serializer.deserialize("").length);
        }
    }
}
