// Stand-in for the Minecraft server's item meta (none can be had here): the one ItemMeta the stand-in hands out.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.bukkit.inventory.ItemFlag;

public class StandInItemMeta implements Damageable, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private List<String> lore;
    private boolean unbreakable;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private int damage;

    public boolean isEmpty() {
        return displayName == null && lore == null && !unbreakable && flags.isEmpty() && damage == 0;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public void addItemFlags(ItemFlag... added) {
        for (ItemFlag flag : added) {
            flags.add(flag);
        }
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    public boolean hasDamage() {
        return damage > 0;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String describe() {
        StringBuilder text = new StringBuilder();
        if (displayName != null) {
            text.append(" name=\"").append(displayName).append('"');
        }
        if (lore != null) {
            text.append(" lore=").append(lore);
        }
        if (unbreakable) {
            text.append(" unbreakable");
        }
        if (!flags.isEmpty()) {
            text.append(" flags=").append(flags);
        }
        if (damage > 0) {
            text.append(" damage=").append(damage);
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInItemMeta)) {
            return false;
        }
        StandInItemMeta other = (StandInItemMeta) o;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && unbreakable == other.unbreakable && flags.equals(other.flags) && damage == other.damage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, unbreakable, flags, damage);
    }
}
