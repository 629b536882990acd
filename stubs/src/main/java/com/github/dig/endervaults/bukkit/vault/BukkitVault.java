// Stand-in for the EnderVaults plug-in (not available here): one vault, its metadata holding its "order".
package com.github.dig.endervaults.bukkit.vault;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import standin.server.ItemLines;

public class BukkitVault {
    private final int order;
    private final byte[] data;

    public BukkitVault(int order, byte[] data) {
        this.order = order;
        this.data = data;
    }

    public Inventory getInventory() {
        Inventory inventory = Bukkit.createInventory(null, 54, "Vault " + order);
        inventory.setContents(ItemLines.parse(data));
        return inventory;
    }

    public Map<String, Object> getMetadata() {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("order", order);
        return metadata;
    }
}
