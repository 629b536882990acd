// Stand-in for the AxVaults plug-in (not available here): its item reader, on the stand-ins' item text.
package com.artillexstudios.axvaults.libs.axapi.serializers.impl;

import org.bukkit.inventory.ItemStack;
import standin.server.ItemLines;

public class ItemArraySerializer {
    public ItemStack[] deserialize(byte[] data) {
        return ItemLines.parse(data);
    }
}
