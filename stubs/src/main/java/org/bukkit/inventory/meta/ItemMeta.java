// Stand-in for the Bukkit API (no Minecraft server here): an item's name, lore and flags.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();
}
