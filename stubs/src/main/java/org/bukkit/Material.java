// Stand-in for the Bukkit API (no Minecraft server here): a small set of materials, each an item or a block only.
package org.bukkit;

public enum Material {
    AIR(false, 0), STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, CHEST, ENDER_CHEST, BARREL, TNT,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COAL, REDSTONE, STICK, ARROW, PAPER, BOOK, APPLE, BREAD,
    ENDER_PEARL(true, 16), SNOWBALL(true, 16), BEDROCK, OBSIDIAN, LAVA_BUCKET(true, 1),
    DIAMOND_SWORD(true, 1), DIAMOND_PICKAXE(true, 1), IRON_SWORD(true, 1), BOW(true, 1), SHIELD(true, 1),
    BARRIER, NETHER_STAR, GRAY_STAINED_GLASS_PANE,
    WATER(false, 0), LAVA(false, 0), FIRE(false, 0), PISTON_HEAD(false, 0);

    private final boolean item;
    private final int maxStackSize;

    Material() {
        this(true, 64);
    }

    Material(boolean item, int maxStackSize) {
        this.item = item;
        this.maxStackSize = maxStackSize;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Bukkit's matchMaterial throws IllegalArgumentException for a null name; this stub returns
     * null. Here getMaterial also gives null for a null name, because the NullPointerException
     * from valueOf is caught.
     */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        return name == null ? null : getMaterial(name.trim().toUpperCase().replace("MINECRAFT:", "").replace(' ', '_'));
    }
}
