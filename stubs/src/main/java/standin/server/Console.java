// Stand-in for the Minecraft server's console and its players' clients (none can be had here): one line, one
// action, as listed in the README; what players see is printed.
package standin.server;

import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class Console {
    private final Server server;

    Console(Server server) {
        this.server = server;
    }

    void handle(String line) {
        // A real server console also takes commands without a leading slash; here only a line
        // starting with a slash is a command, and any other line must be one of the player actions
        // below.
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" +");
        String verb = words[0];
        if (words.length < 2) {
            reply("Unknown console line: " + line);
            return;
        }
        if (verb.equals("join")) {
            server.join(words[1]);
            return;
        }
        if (verb.equals("tab")) {
            Player player = online(words[1]);
            int slash = line.indexOf('/');
            if (player != null && slash > 0) {
                server.print("[" + player.getName() + " tab] " + String.join(", ", server.tabComplete(player, line.substring(slash + 1))));
            }
            return;
        }
        if (words[1].startsWith("/")) {
            Player player = online(verb);
            if (player != null) {
                server.dispatchCommand(player, line.substring(line.indexOf('/') + 1));
            }
            return;
        }
        Player player = online(words[1]);
        if (player == null) {
            return;
        }
        switch (verb) {
            case "quit":
                server.quit(player);
                break;
            case "op":
            case "deop":
                player.setOp(verb.equals("op"));
                reply((verb.equals("op") ? "Made " : "Made no longer ") + player.getName() + " a server operator");
                break;
            case "perm":
                player.setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                reply("Set " + words[2] + " = " + (words.length < 4 || Boolean.parseBoolean(words[3])) + " on " + player.getName());
                break;
            case "give":
            case "hand":
                Material material = Material.matchMaterial(words[2]);
                if (material == null) {
                    reply("Unknown material " + words[2]);
                    break;
                }
                ItemStack item = new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1);
                if (verb.equals("hand")) {
                    player.getInventory().setItemInMainHand(item);
                } else {
                    player.getInventory().addItem(item);
                }
                reply((verb.equals("hand") ? "Put " : "Gave ") + item.describe() + (verb.equals("hand") ? " in the hand of " : " to ") + player.getName());
                break;
            case "click":
                click(player, Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left",
                        words.length > 4 ? Integer.parseInt(words[4]) : -1);
                break;
            case "drag":
                Set<Integer> slots = new LinkedHashSet<>();
                for (String slot : words[2].split(",")) {
                    slots.add(Integer.parseInt(slot.trim()));
                }
                drag(player, slots);
                break;
            case "close":
                player.closeInventory();
                break;
            case "show":
                show(player);
                break;
            case "inv":
                Inventory own = player.getInventory();
                server.print("[" + player.getName() + " inventory]");
                printSlots(player.getName() + " inventory", own);
                break;
            default:
                reply("Unknown console line: " + line);
        }
    }

    private void reply(String text) {
        server.print("[server] " + text);
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            reply(name + " is not online");
        }
        return player;
    }

    private void show(Player player) {
        if (!player.hasOpenView()) {
            server.print("[" + player.getName() + " view] none open");
            return;
        }
        Inventory top = player.getOpenInventory().getTopInventory();
        server.print("[" + player.getName() + " view] " + top.getTitle() + " (" + top.getSize() + ")");
        printSlots(player.getName() + " view", top);
        if (player.getItemOnCursor() != null) {
            server.print("[" + player.getName() + " view] cursor: " + player.getItemOnCursor().describe());
        }
    }

    private void printSlots(String label, Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                server.print("[" + label + "] slot " + i + ": " + contents[i].describe());
            }
        }
    }

    private void click(Player player, int rawSlot, String mode, int hotbar) {
        if (!player.hasOpenView()) {
            reply(player.getName() + " has no open view");
            return;
        }
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots() || (mode.equals("hotbar") && (hotbar < 0 || hotbar > 8))) {
            reply("No such slot");
            return;
        }
        Inventory clicked = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        InventoryAction action;
        switch (mode) {
            case "shift":
                action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
                break;
            case "hotbar":
                action = current == null && view.getBottomInventory().getItem(hotbar) == null ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
                break;
            case "right":
                action = cursor == null ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_HALF)
                        : current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ONE : InventoryAction.SWAP_WITH_CURSOR;
                break;
            default:
                // On a real server, a left click whose cursor stack does not fit whole into a
                // similar stack counts as PLACE_SOME. Here it is always PLACE_ALL, and the
                // PLACE_ALL branch caps the amount moved at the free room. For example, with 60 in
                // the slot and 10 on the cursor, 4 move, the slot holds 64 and 6 stay on the
                // cursor.
                action = cursor == null ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                        : current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, mode.equals("shift"), mode.equals("hotbar") ? hotbar : -1, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        switch (action) {
            case PICKUP_ALL:
                player.setItemOnCursor(current);
                clicked.setItem(slot, null);
                break;
            case PICKUP_HALF:
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() / 2);
                player.setItemOnCursor(half);
                clicked.setItem(slot, current);
                break;
            case PLACE_ALL:
            case PLACE_ONE:
                int existing = current == null ? 0 : current.getAmount();
                int wanted = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                int moved = Math.min(wanted, cursor.getMaxStackSize() - existing);
                ItemStack placed = cursor.clone();
                placed.setAmount(existing + moved);
                clicked.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor);
                break;
            case SWAP_WITH_CURSOR:
                clicked.setItem(slot, cursor);
                player.setItemOnCursor(current);
                break;
            case MOVE_TO_OTHER_INVENTORY:
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                clicked.setItem(slot, other.addItem(current).get(0));
                break;
            case HOTBAR_SWAP:
                Inventory bottom = view.getBottomInventory();
                ItemStack fromHotbar = bottom.getItem(hotbar);
                bottom.setItem(hotbar, current);
                clicked.setItem(slot, fromHotbar);
                break;
            default:
                break;
        }
    }

    /** Spreads the cursor's stack evenly over the slots that are empty or hold the same item. */
    private void drag(Player player, Set<Integer> rawSlots) {
        // Only the left-button drag of the game is imitated; a right-button drag, which puts one
        // item in each slot, has no counterpart here.
        ItemStack cursor = player.getItemOnCursor();
        if (!player.hasOpenView() || cursor == null) {
            reply(player.getName() + " has no open view or nothing on the cursor");
            return;
        }
        InventoryView view = player.getOpenInventory();
        Set<Integer> usable = new LinkedHashSet<>();
        for (int raw : rawSlots) {
            if (raw >= 0 && raw < view.countSlots()) {
                ItemStack there = view.getInventory(raw).getItem(view.convertSlot(raw));
                if (there == null || there.isSimilar(cursor)) {
                    usable.add(raw);
                }
            }
        }
        int each = usable.isEmpty() ? 0 : cursor.getAmount() / usable.size();
        if (each == 0) {
            return;
        }
        InventoryDragEvent event = new InventoryDragEvent(view, usable, cursor);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        int left = cursor.getAmount();
        for (int raw : usable) {
            Inventory inventory = view.getInventory(raw);
            int slot = view.convertSlot(raw);
            ItemStack there = inventory.getItem(slot);
            int existing = there == null ? 0 : there.getAmount();
            int moved = Math.min(each, cursor.getMaxStackSize() - existing);
            ItemStack placed = cursor.clone();
            placed.setAmount(existing + moved);
            inventory.setItem(slot, placed);
            left -= moved;
        }
        cursor.setAmount(left);
        player.setItemOnCursor(cursor);
    }
}
