// Stand-in for the Bukkit API (no Minecraft server here): a position in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        // Bukkit prints Location{world=...}; this stub prints "name x,y,z".
        return world.getName() + " " + x + "," + y + "," + z;
    }
}
