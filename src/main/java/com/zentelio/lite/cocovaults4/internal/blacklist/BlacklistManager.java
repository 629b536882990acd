/*
 * Holds the set of item materials named under the Blacklist config key and answers whether an item
 * or a material is in it. The constructor loads the set once, and reload repeats the load from a
 * given config, replacing the earlier contents.
 */
package com.zentelio.lite.cocovaults4.internal.blacklist;

import com.zentelio.lite.cocovaults4.internal.LogManager;
import com.zentelio.shaded.simpleyaml.configuration.file.YamlFile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class BlacklistManager {

    private final LogManager logManager;
    private final Set<Material> blacklistedMaterials;

    public BlacklistManager(LogManager logManager, YamlFile config) {
        this.logManager = logManager;
        this.blacklistedMaterials = new HashSet<>();
        loadBlacklist(config);
    }

    @SuppressWarnings("deprecation")
    private void loadBlacklist(YamlFile config) {
        // Clearing first makes reload replace the set rather than add to it, so an empty or
        // missing list leaves nothing blacklisted.
        blacklistedMaterials.clear();

        List<String> blacklist = config.getStringList("Blacklist");

        if (blacklist == null || blacklist.isEmpty()) {
            logManager.debug("No items found in blacklist.");
            return;
        }

        for (String materialName : blacklist) {
            try {
                // Names are upper-cased before the lookup, so diamond_sword matches DIAMOND_SWORD,
                // and duplicate names collapse into one entry in the set.
                Material material = Material.valueOf(materialName.toUpperCase());
                blacklistedMaterials.add(material);
                logManager.debug("Added to blacklist: " + material.name());
            } catch (IllegalArgumentException e) {
                // An unknown name is logged and skipped, and the rest of the list still loads.
                logManager.warning("Invalid material in blacklist: " + materialName);
            }
        }

        logManager.info("Loaded " + blacklistedMaterials.size() + " blacklisted items.");
    }

    /**
     * Reload the blacklist from config
     */
    public void reload(YamlFile config) {
        loadBlacklist(config);
    }

    /**
     * Check if an item is blacklisted
     */
    public boolean isBlacklisted(ItemStack item) {
        // Null and air are never reported as blacklisted, even if AIR is listed.
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        return blacklistedMaterials.contains(item.getType());
    }

    /**
     * Check if a material is blacklisted
     */
    public boolean isBlacklisted(Material material) {
        if (material == null || material == Material.AIR) {
            return false;
        }
        return blacklistedMaterials.contains(material);
    }

    /**
     * Get all blacklisted materials
     */
    public Set<Material> getBlacklistedMaterials() {
        // Returns a copy, so changes made by callers do not touch the stored set.
        return new HashSet<>(blacklistedMaterials);
    }

    /**
     * Get the number of blacklisted items
     */
    public int getBlacklistSize() {
        return blacklistedMaterials.size();
    }
}
