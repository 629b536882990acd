// Stand-in for the Bukkit API (no Minecraft server here): an online player with permissions, an inventory and an open view.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements OfflinePlayer, CommandSender, org.bukkit.inventory.InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory;
    private final InventoryView craftingView;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Spigot spigot = new Spigot();
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile InventoryView openView;
    private volatile ItemStack cursor;
    private boolean closing;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.inventory = new PlayerInventory(this);
        this.craftingView = new InventoryView(this, new Inventory(this, 5, "Crafting"), inventory);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.isKnown(uuid);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An unset node falls back to its default, which for a node no plug-in declares is "operators only". */
    public synchronized boolean hasPermission(String node) {
        Boolean value = permissions.get(node.toLowerCase());
        return value != null ? value : op;
    }

    public synchronized void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    public synchronized Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        permissions.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open view, or the player's own crafting view when nothing is open. */
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : craftingView;
    }

    public boolean hasOpenView() {
        return openView != null;
    }

    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        openView = new InventoryView(this, top, inventory);
        server.print("[" + name + " opens] " + top.getTitle() + " (" + top.getSize() + ")");
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || closing) {
            return;
        }
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
            if (openView == view) {
                openView = null;
            }
        }
        ItemStack held = cursor;
        cursor = null;
        if (held != null) {
            inventory.addItem(held).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
        }
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public World getWorld() {
        return server.getWorld();
    }

    /**
     * Always x 0, y 64, z 0 in the server's world in this stub, where Bukkit gives the player's
     * current position.
     */
    public Location getLocation() {
        return new Location(server.getWorld(), 0, 64, 0);
    }

    public void kickPlayer(String message) {
        server.print("[" + name + " kicked] " + message);
        server.quit(this);
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        /**
         * Joins the components' plain text and prints it, marking the action bar, in this stub,
         * where Spigot shows them to the player in chat or on the action bar.
         */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                text.append(component.toPlainText());
            }
            String where = position == ChatMessageType.ACTION_BAR ? " action bar" : "";
            server.print("[" + name + where + "] " + text);
        }
    }
}
