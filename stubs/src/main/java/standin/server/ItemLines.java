// The one item format the stand-ins of other vault plug-ins store their vaults in: UTF-8 text, one slot a line,
// "MATERIAL AMOUNT" (the amount may be left out for 1), an empty line for an empty slot.
package standin.server;

import java.nio.charset.StandardCharsets;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemLines {
    private ItemLines() {
    }

    /** Throws IllegalArgumentException for an unknown material or a bad amount. */
    public static ItemStack[] parse(byte[] data) {
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\n", -1);
        ItemStack[] items = new ItemStack[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = lines[i].trim().split(" +");
            if (parts[0].isEmpty()) {
                continue;
            }
            Material material = Material.matchMaterial(parts[0]);
            if (material == null || !material.isItem()) {
                throw new IllegalArgumentException("Unknown item \"" + parts[0] + "\" in slot " + i);
            }
            items[i] = new ItemStack(material, parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
        }
        return items;
    }
}
