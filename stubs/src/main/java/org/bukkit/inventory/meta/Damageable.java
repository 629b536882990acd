// Stand-in for the Bukkit API (no Minecraft server here): meta of an item that wears down.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}
