package com.zentelio.lite.cocovaults4.gui;

import com.zentelio.lite.cocovaults4.Main;
import com.zentelio.lite.cocovaults4.internal.vault.VaultData;
import com.zentelio.lite.cocovaults4.internal.vault.VaultIdentifier;
import com.zentelio.shaded.kyori.adventure.text.minimessage.MiniMessage;
import com.zentelio.shaded.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI para seleccionar qué bóveda abrir.
 * Muestra todas las bóvedas disponibles con paginación y navegación.
 */
public class VaultSelectorGUI {
    
    private final Main plugin;
    private final Player player;
    private final List<Integer> availableVaults;
    private int currentPage;
    private final int vaultsPerPage;
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer;
    
    // Custom InventoryHolder reutilizable
    private SelectorInventoryHolder holder;
    
    public VaultSelectorGUI(Main plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
        
        // Obtener todas las bóvedas disponibles para este jugador
        Set<Integer> vaultsSet = plugin.getPermissionManager().getAvailableVaults(player);
        // Copied into a list and sorted so slot order and page boundaries stay stable between
        // calls to open(page).
        this.availableVaults = new ArrayList<>(vaultsSet);
        Collections.sort(this.availableVaults);
        
        this.currentPage = 0;
        // Falls back to 45, which fills rows 0-4 and leaves the bottom row (slots 45-53) for the
        // navigation buttons at 48-50.
        this.vaultsPerPage = plugin.getConfigManager().getConfig().getInt("GUI-Strings.Selector-Settings.Vaults-Per-Page", 45);
        
        // Crear holder reutilizable
        this.holder = new SelectorInventoryHolder(this);
    }
    
    /**
     * Abre el GUI de selección de bóveda
     */
    public void open() {
        open(0);
    }
    
    /**
     * Abre el GUI en una página específica
     */
    public void open(int page) {
        // No range check is made. A page beyond the last one opens with only the close button, and
        // a negative page gives a negative startIndex that fails in availableVaults.get.
        this.currentPage = page;
        
        // Crear el inventario
        String titleTemplate = plugin.getConfigManager().getConfig().getString("GUI-Strings.Selector-Title", "<aqua>Select your Vault");
        
        // Reemplazar el placeholder {page} en el título
        titleTemplate = titleTemplate.replace("{page}", String.valueOf(currentPage + 1));
        
        // MiniMessage tags are rendered to legacy section codes first. Any '&' codes left in the
        // text are translated after that.
        String title = legacySerializer.serialize(miniMessage.deserialize(titleTemplate));
        title = ChatColor.translateAlternateColorCodes('&', title);
        
        // Limitar el título a 32 caracteres visibles
        if (title.length() > 32) {
            // The length check counts color codes. truncateTitle then counts only visible
            // characters, so a short colored title can come back unchanged.
            title = truncateTitle(title, 32);
        }
        
        // Asignar el holder al crear el inventario
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        // The same holder is reused on every page. Here it is pointed at the newly created
        // inventory.
        holder.setInventory(inventory);
        
        // Calcular el rango de bóvedas para esta página
        int startIndex = currentPage * vaultsPerPage;
        // Example: 100 vaults with 45 per page. Page 2 covers indices 90 to 99, filling slots 0-9.
        int endIndex = Math.min(startIndex + vaultsPerPage, availableVaults.size());
        
        // Llenar el inventario con las bóvedas disponibles
        for (int i = startIndex; i < endIndex; i++) {
            int vaultId = availableVaults.get(i);
            // Slots are relative to the page start. This matches the reverse mapping in
            // getVaultIdFromSlot.
            int slot = i - startIndex;
            
            // Obtener el item de bóveda (CON CARGA ASÍNCRONA)
            ItemStack vaultItem = createVaultItem(vaultId);
            inventory.setItem(slot, vaultItem);
        }
        
        // Agregar botones de navegación en la fila inferior
        if (currentPage > 0) {
            inventory.setItem(48, createNavigationItem("Previous-Page"));
        }
        
        // The next button appears only when vaults remain after this page. handleNavigationClick
        // checks the same bound again.
        if (endIndex < availableVaults.size()) {
            inventory.setItem(50, createNavigationItem("Next-Page"));
        }
        
        // Botón de cerrar
        inventory.setItem(49, createNavigationItem("Close"));
        
        player.openInventory(inventory);
    }
    
    /**
     * Crea un ItemStack para representar una bóveda.
     * Muestra el item con "Loading..." primero, luego carga datos de forma asíncrona.
     */
    private ItemStack createVaultItem(int vaultId) {
        // The vault is always keyed by the viewing player's UUID.
        VaultIdentifier identifier = new VaultIdentifier(player.getUniqueId(), vaultId);
        
        // Si está en modo cross-server, invalidar el caché para forzar la lectura desde el almacenamiento
        if (plugin.getStorageManager().isCrossServerEnabled()) {
            // In cross-server mode the cache is dropped so getVault reads storage, since another
            // server may have changed the vault.
            plugin.getStorageManager().getCache().invalidate(identifier);
        }
        
        // Cargar datos de la bóveda de forma ASÍNCRONA
        plugin.getStorageManager().getVault(identifier, plugin.getPermissionManager().getVaultSize(player, vaultId))
            .thenAccept(vaultData -> {
                // Volver al thread principal para actualizar el GUI
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The load completes off the main thread, and inventory edits must happen on
                    // it. This hop runs the update there. If the future fails, thenAccept does
                    // nothing and the item keeps its "Loading..." lore.
                    updateVaultItem(vaultId, vaultData);
                });
            });
        
        // Crear el item inicial con "Loading..."
        String defaultIconStr = plugin.getConfigManager().getConfig().getString("GUI-Strings.Selector-Settings.Default-Vault-Icon", "CHEST");
        // getMaterial returns null for an unknown name, so a bad config value falls back to CHEST.
        Material defaultMaterial = Material.getMaterial(defaultIconStr);
        if (defaultMaterial == null) {
            defaultMaterial = Material.CHEST;
        }
        
        ItemStack item = new ItemStack(defaultMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String nameTemplate = plugin.getConfigManager().getConfig().getString("GUI-Strings.Selector-Settings.Default-Vault-Name", "<yellow>Vault #{vault}");
            nameTemplate = nameTemplate.replace("{vault}", String.valueOf(vaultId));
            String name = legacySerializer.serialize(miniMessage.deserialize(nameTemplate));
            name = ChatColor.translateAlternateColorCodes('&', name);
            meta.setDisplayName(name);
            
            // Lore temporal
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Loading...");
            meta.setLore(lore);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Actualiza un item de bóveda después de cargar los datos.
     * Se ejecuta en el thread principal de Bukkit.
     */
    private void updateVaultItem(int vaultId, VaultData vaultData) {
        // Verificar que el inventario abierto es de nuestro holder
        Inventory openInventory = player.getOpenInventory().getTopInventory();
        if (openInventory == null) return;
        
        // Verificar que el holder es nuestro
        if (!(openInventory.getHolder() instanceof SelectorInventoryHolder)) {
            return;
        }
        
        // Calcular el slot en el inventario actual
        int slot = availableVaults.indexOf(vaultId) - (currentPage * vaultsPerPage);
        if (slot < 0 || slot >= vaultsPerPage) {
            return; // Está en otra página
        }
        
        // Crear el item actualizado
        ItemStack item;
        if (vaultData.hasCustomIcon()) {
            // The custom icon is cloned so that setting meta here leaves the stored icon in
            // VaultData unchanged.
            item = vaultData.getCustomIcon().clone();
        } else {
            String defaultIconStr = plugin.getConfigManager().getConfig().getString("GUI-Strings.Selector-Settings.Default-Vault-Icon", "CHEST");
            Material defaultMaterial = Material.getMaterial(defaultIconStr);
            if (defaultMaterial == null) {
                defaultMaterial = Material.CHEST;
            }
            item = new ItemStack(defaultMaterial);
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Nombre
            String name;
            if (vaultData.hasCustomName()) {
                name = legacySerializer.serialize(miniMessage.deserialize(vaultData.getCustomName()));
            } else {
                String nameTemplate = plugin.getConfigManager().getConfig().getString("GUI-Strings.Selector-Settings.Default-Vault-Name", "<yellow>Vault #{vault}");
                nameTemplate = nameTemplate.replace("{vault}", String.valueOf(vaultId));
                name = legacySerializer.serialize(miniMessage.deserialize(nameTemplate));
            }
            name = ChatColor.translateAlternateColorCodes('&', name);
            meta.setDisplayName(name);
            
            // Lore
            List<String> loreTemplates = plugin.getConfigManager().getConfig().getStringList("GUI-Strings.Vault-Item-Lore");
            List<String> lore = new ArrayList<>();
            
            // A new formatter is built on every call. SimpleDateFormat is not thread-safe, so
            // sharing one would need care.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String lastAccess = dateFormat.format(new Date(vaultData.getLastAccess()));
            
            for (String line : loreTemplates) {
                line = line.replace("{vault}", String.valueOf(vaultId));
                line = line.replace("{items}", String.valueOf(vaultData.getItemCount()));
                line = line.replace("{size}", String.valueOf(vaultData.getSize()));
                line = line.replace("{free}", String.valueOf(vaultData.getFreeSlots()));
                line = line.replace("{last_access}", lastAccess);
                
                // Placeholders are filled before MiniMessage parsing, so replaced values can
                // inject MiniMessage tags.
                String parsed = legacySerializer.serialize(miniMessage.deserialize(line));
                parsed = ChatColor.translateAlternateColorCodes('&', parsed);
                lore.add(parsed);
            }
            
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        
        // Actualizar el slot en el inventario abierto
        openInventory.setItem(slot, item);
    }
    
    /**
     * Crea un ItemStack de navegación
     */
    private ItemStack createNavigationItem(String type) {
        String materialStr = plugin.getConfigManager().getConfig().getString("GUI-Strings.Navigation." + type + ".Material", "ARROW");
        Material material = Material.getMaterial(materialStr);
        if (material == null) {
            material = Material.ARROW;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // If no name is configured, the raw type key (for example "Next-Page") is used as the
            // display name.
            String nameTemplate = plugin.getConfigManager().getConfig().getString("GUI-Strings.Navigation." + type + ".Name", type);
            String name = legacySerializer.serialize(miniMessage.deserialize(nameTemplate));
            name = ChatColor.translateAlternateColorCodes('&', name);
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Verifica si un slot es un botón de navegación
     */
    public boolean isNavigationSlot(int slot) {
        return slot == 48 || slot == 49 || slot == 50;
    }
    
    /**
     * Maneja el click en un botón de navegación
     */
    public void handleNavigationClick(int slot) {
        if (slot == 48 && currentPage > 0) {
            // Botón anterior
            open(currentPage - 1);
        } else if (slot == 50) {
            // Botón siguiente
            int maxPage = (int) Math.ceil((double) availableVaults.size() / vaultsPerPage) - 1;
            if (currentPage < maxPage) {
                open(currentPage + 1);
            }
        } else if (slot == 49) {
            // Botón cerrar
            player.closeInventory();
        }
    }
    
    /**
     * Obtiene el ID de bóveda de un slot
     */
    public int getVaultIdFromSlot(int slot) {
        // Returns -1 for empty slots and for slots past this page's vaults. Callers must treat -1
        // as "no vault". Navigation slots should be checked first, because with more than 48
        // vaults per page those indices can still map to a vault.
        int index = (currentPage * vaultsPerPage) + slot;
        if (slot < vaultsPerPage && index >= 0 && index < availableVaults.size()) {
            return availableVaults.get(index);
        }
        return -1;
    }
    
    /**
     * Trunca el título del inventario si excede los caracteres visibles permitidos
     */
    private String truncateTitle(String title, int maxLength) {
        if (title == null) {
            return "";
        }
        
        String cleanTitle = ChatColor.stripColor(title);
        
        // Counts only visible characters. A title that is long only because of color codes is
        // returned unchanged.
        if (cleanTitle.length() <= maxLength) {
            return title;
        }
        
        StringBuilder result = new StringBuilder();
        int visibleLength = 0;
        boolean inColorCode = false;
        
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            
            // A '§' followed by another character starts a code. Both characters are copied and
            // not counted, so color codes are never split. A trailing lone '§' counts as visible.
            if (c == '§' && i + 1 < title.length()) {
                inColorCode = true;
                result.append(c);
            } else if (inColorCode) {
                result.append(c);
                inColorCode = false;
            } else {
                // Stops at the limit but keeps any codes met before the cut.
                if (visibleLength >= maxLength) {
                    break;
                }
                result.append(c);
                visibleLength++;
            }
        }
        
        return result.toString();
    }
}
