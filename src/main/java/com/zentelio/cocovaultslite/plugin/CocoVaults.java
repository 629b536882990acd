/*
 * Keeps per-player storage vaults on a Bukkit server. Vault inventories and icons are loaded from
 * a StorageManager into a CacheManager on one background scheduler thread. A paged selection GUI
 * is built whose items carry NBT tags, and clicks on those tags turn into page changes or into
 * opening a vault. An opened vault is shown as a freshly titled copy, which is recorded in the
 * opened, owner, vault-number and admin registries so the query methods can recognise it later.
 * Admin opens lock the target's vault for two seconds, and a five-minute task saves and then drops
 * caches that are no longer valid.
 */
package com.zentelio.cocovaultslite.plugin;

import com.zentelio.cocovaults.libs.kyori.adventure.text.Component;
import com.zentelio.cocovaults.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.zentelio.cocovaults.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.zentelio.cocovaults.libs.nbtapi.NBTItem;
import com.zentelio.cocovaults.libs.xseries.XMaterial;
import com.zentelio.cocovaultslite.Main;
import com.zentelio.cocovaultslite.cache.CacheManager;
import com.zentelio.cocovaultslite.config.ConfigLoader;
import com.zentelio.cocovaultslite.internal.LogManager;
import com.zentelio.cocovaultslite.storage.StorageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance holds all shared state and is the listener for inventory clicks. Its constructor
 * queues a load for every online player and starts the maintenance task, so background work begins
 * as soon as the object exists.
 */
public class CocoVaults implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;
    /**
     * Not final because switchStorageManager replaces it. Any later read, on any thread, uses
     * whichever manager is current at that moment.
     */
    private StorageManager storageManager;
    private final CacheManager cacheManager;

    /**
     * These keys are written onto GUI items by applyVaultMetadata and createNavigationItem.
     * handleInventoryClick reads the same text as string literals, so a key changed here alone
     * would no longer be recognised on click.
     */
    private static final String NBT_KEY_VAULT_NUMBER = "vaultNumber";
    private static final String NBT_KEY_PREV_PAGE = "previousPage";
    private static final String NBT_KEY_NEXT_PAGE = "nextPage";

    /**
     * Keyed by "uuid:page". Rebuilding the same page replaces the stored GUI, so isVaultGUI and
     * the related checks only match the most recent GUI for each player and page.
     */
    private final ConcurrentHashMap<String, Inventory> guiInventories = new ConcurrentHashMap<>();
    /**
     * Maps the viewer's UUID to the zero-based index of the vault they have open. For an admin
     * view the key is the admin's own UUID, not the owner's.
     */
    public final ConcurrentHashMap<UUID, Integer> openedVaults = new ConcurrentHashMap<>();
    /**
     * Holds the renamed copies that openVaultSafely opens. removeOpenedAdminVault is the method
     * here that removes entries from it.
     */
    private final CopyOnWriteArraySet<Inventory> openedInventories = new CopyOnWriteArraySet<>();
    /**
     * Holds the last GUI page opened per player. It is written only after the GUI has actually
     * been opened on the server thread.
     */
    public final ConcurrentHashMap<UUID, Integer> playerCurrentPages = new ConcurrentHashMap<>();
    /**
     * Used as a set of inventories opened through the admin path; every value stored is true.
     */
    private final ConcurrentHashMap<Inventory, Boolean> adminInventories = new ConcurrentHashMap<>();
    /**
     * Maps an opened copy to the UUID of the vault's owner. For an admin view this is the target
     * player, not the viewer.
     */
    private final ConcurrentHashMap<Inventory, UUID> inventoryOwners = new ConcurrentHashMap<>();
    /**
     * Maps an opened copy to its zero-based vault index; getVaultNumber returns -1 for any
     * inventory not in this map.
     */
    private final ConcurrentHashMap<Inventory, Integer> inventoryVaultNumbers = new ConcurrentHashMap<>();
    /**
     * Holds the zero-based indices an admin has opened within the last two seconds.
     * openAndRegisterVault refuses to open any index listed here for that owner.
     */
    public final ConcurrentHashMap<UUID, Set<Integer>> lockedVaults = new ConcurrentHashMap<>();

    // Executor de threads isolado para tarefas do plugin
private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "CocoVaultsLite-Scheduler");
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY); // Prioridade mais baixa possível
    return t;
});
/**
 * Holds the pending expiry future per owner and vault index. The expiry task itself removes its
 * entry when it runs.
 */
public final ConcurrentHashMap<UUID, ConcurrentHashMap<Integer, ScheduledFuture<?>>> lockExpirations = new ConcurrentHashMap<>();
    /**
     * Holds one lock per UUID, created on first request. Nothing in this class removes an entry.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> playerLocks = new ConcurrentHashMap<>();
    /**
     * Parses lore lines and names into components. These are then serialised to section-sign
     * strings, the form Bukkit's string-based display name and lore setters take.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();


    /**
     * The cache manager must exist before loadVaults, because the queued loads write into it.
     * loadVaults only submits work, so the constructor returns before any data has been read.
     */
    public CocoVaults(Main main, ConfigLoader configLoader, LogManager logManager, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = logManager;
        this.storageManager = storageManager;
        this.cacheManager = new CacheManager(logManager);
        loadVaults();
        startCacheMaintenanceTask();
    }

    


     /**
      * computeIfAbsent makes concurrent callers for the same UUID receive the same lock instance,
      * rather than each creating their own.
      */
     public ReentrantLock getLockForPlayer(UUID playerUUID) {
        return playerLocks.computeIfAbsent(playerUUID, k -> new ReentrantLock());
    }
    

    /**
     * Stores the array and then bumps the player's cache version. This is the same pair of calls
     * the load paths finish with.
     */
    public void updateCache(UUID playerUUID, Inventory[] vaults) {
        cacheManager.putPlayerVaults(playerUUID, vaults);
        cacheManager.incrementCacheVersion(playerUUID);
    }

    /**
     * True from the moment a vault copy is opened until removeOpenedVault, removeOpenedAdminVault
     * or clearPlayerCaches drops the entry.
     */
    public boolean isGuiOpenedVault(UUID playerUUID) {
        return openedVaults.containsKey(playerUUID);
    }

    /**
     * Runs on the scheduler thread. Each loadVaultForPlayer submits another task to that same
     * single thread, so the loads queue up behind this loop instead of running inside it.
     */
    private void loadVaults() {
        scheduler.execute(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                loadVaultForPlayer(player);
            }
        });
    }

/**
 * Loads contents and stored icons for an online player. The count is taken on the caller's thread
 * before the task is queued. The task then blocks the single scheduler thread with join until both
 * storage futures finish, so loads for different players run strictly one after another.
 * thenCombine waits for both results before filling the caches.
 */
public CompletableFuture<Void> loadVaultForPlayer(Player player) {
    UUID playerUUID = player.getUniqueId();
    int vaultQuantity = getPlayerVaultCount(playerUUID);
    
    return CompletableFuture.runAsync(() -> {
        storageManager.loadVaultData(playerUUID, vaultQuantity)
            .thenCombine(
                storageManager.loadAllVaultIcons(playerUUID),
                (vaults, icons) -> {
                    // Atualiza caches com vaults e ícones carregados
                    cacheManager.putPlayerVaults(playerUUID, vaults);
                    
                    // Each stored icon is cached under its zero-based vault index. An index with
                    // no stored icon has no entry here, and readers fall back to the default icon.
                    for (Map.Entry<Integer, ItemStack> entry : icons.entrySet()) {
                        cacheManager.putVaultIcon(playerUUID, entry.getKey(), entry.getValue());
                    }
                    
                    cacheManager.incrementCacheVersion(playerUUID);
                    return null;
                }
            )
            .exceptionally(ex -> {
                // Logged, then passed on, so the caller's own error handling runs.
                logManager.error("Load error for " + player.getName(), ex.getMessage());
                throw new CompletionException(ex);
            })
            // Waited on, so the returned future completes only once the caches are filled.
            .join();
    }, scheduler);
}
        /**
         * Variant keyed by UUID, so it works for offline owners and for a count chosen by the
         * caller, such as a count that reaches an unlocked vault past the normal limit. Icons are
         * read one index at a time on the common pool. If the stored array is missing or shorter
         * than the requested count, nothing from it is cached; empty vaults and default icons are
         * cached instead.
         */
        public CompletableFuture<Void> loadVaultForPlayer(UUID playerUUID, int vaultQuantity) {

    
    return CompletableFuture.runAsync(() -> {
        // 1. Carregar dados das vaults
        storageManager.loadVaultData(playerUUID, vaultQuantity)
            .thenCombine(
                CompletableFuture.supplyAsync(() -> {
                    // 2. Carregar ícones em uma thread separada
                    Map<Integer, ItemStack> iconsMap = new ConcurrentHashMap<>();
                    // Covers indices 0 to vaultQuantity - 1. With a quantity of 0 the map stays
                    // empty.
                    for (int i = 0; i < vaultQuantity; i++) {
                        ItemStack icon = storageManager.loadVaultIconSync(playerUUID, i); // Método síncrono
                        // ConcurrentHashMap refuses null values, so a null icon makes this put
                        // throw. That fails the combined future, which then reaches the
                        // exceptionally handler below.
                        iconsMap.put(i, icon);
                    }
                    return iconsMap;
                }),
                (vaults, icons) -> {
                    // 3. Atualizar caches
                    if (vaults != null && vaults.length >= vaultQuantity) {
                        cacheManager.putPlayerVaults(playerUUID, vaults);
                        
                        // Atualizar ícones
                        for (Map.Entry<Integer, ItemStack> entry : icons.entrySet()) {
                            cacheManager.putVaultIcon(playerUUID, entry.getKey(), entry.getValue());
                        }
                    } else {
                        // Criar vaults vazias se dados não existirem
                        Inventory[] newVaults = new Inventory[vaultQuantity];
                        for (int i = 0; i < vaultQuantity; i++) {
                            // No holder, and 54 slots, which is six rows. The title is
                            // Player-Vault with %vault% set to the one-based number.
                            newVaults[i] = Bukkit.createInventory(null, 54, 
                                configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1)));
                        }
                        cacheManager.putPlayerVaults(playerUUID, newVaults);
                        
                        // Inicializar ícones padrão
                        for (int i = 0; i < vaultQuantity; i++) {
                            // Each index receives its own item freshly built from configuration,
                            // so no two icons share one ItemStack.
                            cacheManager.putVaultIcon(playerUUID, i, getItemFromConfig("GUI-Items.Default-Vault", "CHEST"));
                        }
                    }
                    
                    // 4. Finalização
                    cacheManager.incrementCacheVersion(playerUUID);
                    return null;
                }
            )
            .exceptionally(ex -> {
                // The error is logged and rethrown. join then throws inside the runAsync task, so
                // the returned future completes exceptionally and any thenRun chained by a caller
                // is skipped.
                logManager.error("Load vault data error", ex.getMessage());
                throw new CompletionException(ex);
            })
            .join();
    }, scheduler);
}

    /**
     * Takes one of two paths. If vaults are cached and the cache is valid, icons are collected now
     * and the GUI is built and opened on the server thread. Otherwise a loading message is sent, a
     * load is started, and the method calls itself again on the server thread once the load
     * completes; that second call normally takes the fast path.
     */
    public void openVaultGUI(Player player, int page) {
        UUID playerUUID = player.getUniqueId();
        int quantityVaults = getPlayerVaultCount(playerUUID);
        Set<Integer> unlockedVaults = getPlayerUnlockedVaults(player);

        // Example: count 3 and unlocked {2, 7} gives max(3, 7) = 7, so icons are collected for
        // indices 0 to 6. With no unlocked numbers, orElse yields the count itself.
        int maxVault = Math.max(quantityVaults,
                unlockedVaults.stream().mapToInt(Integer::intValue).max().orElse(quantityVaults));

        if (areVaultsLoaded(playerUUID) && isCacheValid(playerUUID)) {
            Inventory[] cachedVaults = getCachedVaults(playerUUID);
            Map<Integer, ItemStack> icons = new ConcurrentHashMap<>();
            // The icon map is keyed by zero-based index. A slot with no cached icon gets the
            // configured default, so buildGUI always finds an entry up to maxVault.
            for (int i = 0; i < maxVault; i++) {
                ItemStack icon = cacheManager.getVaultIcon(playerUUID, i);
                if (icon != null) {
                    icons.put(i, icon);
                } else {
                    icons.put(i, getDefaultVaultIcon());
                }
            }

            // The GUI is built and opened inside runTask, so it appears on a server tick. The
            // current page is recorded only after the inventory has been opened.
            Bukkit.getScheduler().runTask(main, () -> {
                Inventory gui = buildGUI(player, page, maxVault, icons, quantityVaults, unlockedVaults, cachedVaults);
                player.openInventory(gui);
                playerCurrentPages.put(playerUUID, page);
            });
            return;
        }

        String dataLoading = configLoader.getPrefixedMessage("Data-Loading");
        if (dataLoading != null)
            player.sendMessage(dataLoading);

        // On failure the player gets the Data-Error message through the server thread, the error
        // is logged, and the exception is swallowed, so no GUI opens.
        loadVaultForPlayer(player)
                .thenRun(() -> Bukkit.getScheduler().runTask(main, () -> openVaultGUI(player, page)))
                .exceptionally(ex -> {
                    String errorMsg = configLoader.getPrefixedMessage("Data-Error");
                    if (errorMsg != null)
                        Bukkit.getScheduler().runTask(main, () -> player.sendMessage(errorMsg));
                    logManager.error("GUI load error", ex.getMessage());
                    return null;
                });
    }

    /**
     * Checks the one-based permission nodes cocovaults.unlocked.1 to 1000 individually, which
     * means 1000 permission lookups on every call.
     */
    private Set<Integer> getPlayerUnlockedVaults(Player player) {
        Set<Integer> unlockedVaults = new HashSet<>();
        for (int i = 1; i <= 1000; i++) {
            if (player.hasPermission("cocovaults.unlocked." + i)) {
                unlockedVaults.add(i);
            }
        }
        return unlockedVaults;
    }

    /**
     * Slots 0 to 44 hold vault entries and slots 45 to 53 form the bottom row, with navigation at
     * 45 and 53. The numbers shown are 1 to the count, plus any unlocked numbers above the count,
     * in sorted order. Page p shows list positions (p - 1) * 45 up to p * 45 - 1. Every slot
     * starts as decoration and vault items overwrite it.
     */
    private Inventory buildGUI(Player player, int page, int maxVaultToShow, Map<Integer, ItemStack> icons,
            int quantityVaults, Set<Integer> unlockedVaults, Inventory[] cachedVaults) {
        String guiTitle = configLoader.getGuiName("Vault-List-GUI")
                .replace("%page%", String.valueOf(page));
        Inventory gui = Bukkit.createInventory(null, 54, guiTitle);

        // Preencher inventário com o item de decoração
        ItemStack decoration = createDecorationItem();
        ItemStack[] contents = new ItemStack[54];
        Arrays.fill(contents, decoration);
        gui.setContents(contents);

        // Example: count 3 and unlocked {2, 7, 50} gives [1, 2, 3, 7, 50]. The 2 is skipped
        // because it is already within the count, so no number appears twice.
        List<Integer> vaultsToShow = new ArrayList<>();
        for (int i = 1; i <= quantityVaults; i++) {
            vaultsToShow.add(i);
        }
        for (Integer unlockedVault : unlockedVaults) {
            if (unlockedVault > quantityVaults) {
                vaultsToShow.add(unlockedVault);
            }
        }
        Collections.sort(vaultsToShow);

        // Example: 50 entries on page 2 gives start 45 and end min(90, 50) = 50, so five items
        // fill slots 0 to 4. For a page past the end, the end is below the start, the loop does
        // nothing, and only decoration is shown.
        int startIndex = (page - 1) * 45;
        int endIndex = Math.min(startIndex + 45, vaultsToShow.size());

        for (int i = startIndex; i < endIndex; i++) {
            int slot = i - startIndex;
            int vaultNumber = vaultsToShow.get(i);
            int vaultIndex = vaultNumber - 1;
            // The default icon argument is built on every iteration, even when the map already
            // holds an icon for this index.
            ItemStack icon = icons.getOrDefault(vaultIndex, getDefaultVaultIcon());
            // An unlocked number beyond the cached array has no inventory, so it is shown with
            // zero used slots.
            Inventory vaultInventory = vaultIndex < cachedVaults.length ? cachedVaults[vaultIndex] : null;
            int usedSlots = countOccupiedSlots(vaultInventory);
            // The name comes from the cache first, then from a synchronous storage read on this
            // thread. Only non-null results are cached, so a vault with no stored name is read
            // from storage on every rebuild.
            String customName = cacheManager.getVaultName(player.getUniqueId(), vaultIndex);
            if (customName == null) {
                customName = storageManager.loadVaultNameSync(player.getUniqueId(), vaultIndex);
                if (customName != null)
                    cacheManager.putVaultName(player.getUniqueId(), vaultIndex, customName);
            }
            // The cached icon is cloned so that setting name, lore and NBT does not change the
            // ItemStack held in the cache.
            gui.setItem(slot, applyVaultMetadata(icon.clone(), vaultNumber, usedSlots, customName, player));
        }

        addNavigationItems(gui, page, vaultsToShow.size());

        String guiKey = player.getUniqueId() + ":" + page;
        guiInventories.put(guiKey, gui);
        return gui;
    }

    private ItemStack getDefaultVaultIcon() {
        return getItemFromConfig("GUI-Items.Default-Vault", "CHEST");
    }

    /**
     * totalPages is ceil(n / 45): 45 vaults give 1 page and 46 give 2. On page 1 of 2 only the
     * next arrow at slot 53 is placed.
     */
    private void addNavigationItems(Inventory gui, int currentPage, int totalVaults) {
        int totalPages = (int) Math.ceil(totalVaults / 45.0);
        if (currentPage > 1)
            gui.setItem(45, createNavigationItem("Previous-Page-Item", NBT_KEY_PREV_PAGE, currentPage - 1));
        if (currentPage < totalPages)
            gui.setItem(53, createNavigationItem("Next-Page-Item", NBT_KEY_NEXT_PAGE, currentPage + 1));
    }

    /**
     * The name is a single space, so the filler pane shows no visible name.
     */
    private ItemStack createDecorationItem() {
        ItemStack item = getItemFromConfig("GUI-Items.Decoration", "BLACK_STAINED_GLASS_PANE");
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(" ");
        addHideAttributes(meta);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Counts stacks that are neither null nor air. A null inventory counts as 0.
     */
    private int countOccupiedSlots(Inventory inv) {
        if (inv == null)
            return 0;
        int used = 0;
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR)
                used++;
        }
        return used;
    }

    /**
     * The display name is the custom name if it is not blank, otherwise GUI-Item-Name with %vault%
     * replaced, and in both cases it is colourised for the player. Lore lines from configuration
     * are parsed with MiniMessage before the placeholders are replaced. The NBT value is
     * zero-based: vault 5 stores 4.
     */
    private ItemStack applyVaultMetadata(ItemStack item, int vaultNumber, int usedSlots, String customName,
            Player player) {
        ItemMeta meta = item.getItemMeta();
        String rawName = (customName != null && !customName.trim().isEmpty()) ? customName
                : configLoader.getGuiName("GUI-Item-Name").replace("%vault%", String.valueOf(vaultNumber));
        String finalDisplayName = colorizeOrPlain(rawName, player);
        meta.setDisplayName(finalDisplayName);

        List<String> loreOriginal = configLoader.getSettings().getStringList("GUI-Items.Lore-Vaults");
        List<String> loreColored = parseLoreWithMiniMessage(loreOriginal);
        List<String> newLore = new ArrayList<>();
        for (String line : loreColored) {
            line = line.replace("%usage%", String.valueOf(usedSlots));
            // The free count assumes 54 slots whatever the vault's real size. Example: 20 used
            // gives %free% 34.
            line = line.replace("%free%", String.valueOf(54 - usedSlots));
            newLore.add(line);
        }
        meta.setLore(newLore);
        addHideAttributes(meta);
        item.setItemMeta(meta);

        // The returned stack is the tagged one. Using item after this point would lack the vault
        // key that handleInventoryClick looks for.
        NBTItem nbtItem = new NBTItem(item);
        nbtItem.setInteger(NBT_KEY_VAULT_NUMBER, vaultNumber - 1);
        return nbtItem.getItem();
    }

    /**
     * value is the target page number, stored under nbtKey. Names for keys other than the two
     * arrows are looked up as configPath + "-Button".
     */
    private ItemStack createNavigationItem(String configPath, String nbtKey, int value) {
        ItemStack item = getItemFromConfig("GUI-Items." + configPath, "ARROW");
        ItemMeta meta = item.getItemMeta();
        String displayName;
        if (configPath.equals("Next-Page-Item"))
            displayName = configLoader.getGuiName("Next-Page-Button");
        else if (configPath.equals("Previous-Page-Item"))
            displayName = configLoader.getGuiName("Previous-Page-Button");
        else
            displayName = configLoader.getGuiName(configPath + "-Button");
        meta.setDisplayName(displayName);
        addHideAttributes(meta);
        item.setItemMeta(meta);
        NBTItem nbtItem = new NBTItem(item);
        nbtItem.setInteger(nbtKey, value);
        return nbtItem.getItem();
    }

    /**
     * An unmatched material name in configuration falls back to defMat. XMaterial.valueOf throws
     * IllegalArgumentException for a name that is not an enum constant, so callers pass known
     * constants such as CHEST, ARROW or BLACK_STAINED_GLASS_PANE.
     */
    private ItemStack getItemFromConfig(String path, String defMat) {
        String configMaterial = configLoader.getSettings().getString(path, defMat);
        return XMaterial.matchXMaterial(configMaterial).orElse(XMaterial.valueOf(defMat)).parseItem();
    }

    /**
     * Each line goes through MiniMessage into a component and back out as a section-sign string,
     * keeping the number and order of lines.
     */
    private List<String> parseLoreWithMiniMessage(List<String> lines) {
        List<String> parsed = new ArrayList<>();
        for (String line : lines) {
            Component comp = miniMessage.deserialize(line);
            String colored = LegacyComponentSerializer.legacySection().serialize(comp);
            parsed.add(colored);
        }
        return parsed;
    }

    private void addHideAttributes(ItemMeta meta) {
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_POTION_EFFECTS, ItemFlag.HIDE_UNBREAKABLE,
                ItemFlag.HIDE_DESTROYS, ItemFlag.HIDE_PLACED_ON);
    }

    /**
     * Registered handler; all logic lives in handleInventoryClick so it can also be called
     * directly.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        handleInventoryClick(event);
    }

    /**
     * Reacts to any clicked item carrying one of the three NBT keys, whatever inventory it is in,
     * checking previous, then next, then vault. In each case the click is cancelled, the inventory
     * closed, and the next view is opened two ticks later, after the close has been processed.
     */
    public void handleInventoryClick(InventoryClickEvent event) {
        // The cast assumes the clicker is a Player.
        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR)
            return;

        NBTItem nbtItem = new NBTItem(clickedItem);

        if (nbtItem.hasKey("previousPage")) {
            event.setCancelled(true);
            int prevPage = nbtItem.getInteger("previousPage");
            player.closeInventory();
            Bukkit.getScheduler().runTaskLater(main, () -> openVaultGUI(player, prevPage), 2L);
            return;
        }

        if (nbtItem.hasKey("nextPage")) {
            event.setCancelled(true);
            int nextPage = nbtItem.getInteger("nextPage");
            player.closeInventory();
            Bukkit.getScheduler().runTaskLater(main, () -> openVaultGUI(player, nextPage), 2L);
            return;
        }

        if (nbtItem.hasKey("vaultNumber")) {
            event.setCancelled(true);
            // The stored value is zero-based; permission nodes are one-based, hence vaultNumber +
            // 1 below.
            int vaultNumber = nbtItem.getInteger("vaultNumber");
            player.closeInventory();

            Bukkit.getScheduler().runTaskLater(main, () -> {
                boolean hasUnlockedPermission = player
                        .hasPermission("cocovaults.unlocked." + (vaultNumber + 1));
                // Example: count 3 and a click on index 3, which is vault 4. Without
                // cocovaults.unlocked.4 the player gets No-More-Vaults; with it the vault opens.
                if (getPlayerVaultCount(player.getUniqueId()) <= vaultNumber && !hasUnlockedPermission) {
                    String noMore = configLoader.getPrefixedMessage("No-More-Vaults");
                    if (noMore != null)
                        player.sendMessage(noMore);
                } else {
                    openAndRegisterVault(player, vaultNumber);
                }
            }, 2L);
        }
    }

    /**
     * Registers a copy so that isVault, isPluginInventory and getInventoryOwner recognise it.
     */
    public void registerOpenedInventory(Player player, Inventory inventory) {
        openedInventories.add(inventory);
        inventoryOwners.put(inventory, player.getUniqueId());
    }

    /**
     * vaultNumber is zero-based. It is rejected when it is at or past the count, and again when
     * nothing is cached or it lies outside the cached array. On success the icon is cached, the
     * array is updated and its version bumped, and the save is queued on the scheduler with the
     * same inventory object.
     */
    public void setVaultIcon(Player player, int vaultNumber, ItemStack icon) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getPlayerVaultCount(playerUUID);

        if (vaultNumber >= vaultQuantity) {
            String noMore = configLoader.getPrefixedMessage("No-More-Vaults");
            if (noMore != null)
                player.sendMessage(noMore);
            return;
        }

        Inventory[] vaults = cacheManager.getPlayerVaults(playerUUID);
        if (vaults == null || vaultNumber < 0 || vaultNumber >= vaults.length) {
            String noMore = configLoader.getPrefixedMessage("No-More-Vaults");
            if (noMore != null)
                player.sendMessage(noMore);
            return;
        }

        cacheManager.putVaultIcon(playerUUID, vaultNumber, icon);
        Inventory vault = vaults[vaultNumber];
        updatePlayerVault(playerUUID, vaultNumber, vault, icon);
        scheduler.execute(() -> storageManager.saveVaultData(playerUUID, vaultNumber, vault, icon));
    }

    /**
     * Writes into the cached array in place and puts it back. Nothing happens when no vaults are
     * loaded or the index is out of range, and a null icon leaves the cached icon unchanged.
     */
    public void updatePlayerVault(UUID playerUUID, int vaultNumber, Inventory newVault, ItemStack icon) {
        Inventory[] vaults = cacheManager.getPlayerVaults(playerUUID);
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            vaults[vaultNumber] = newVault;
            if (icon != null)
                cacheManager.putVaultIcon(playerUUID, vaultNumber, icon);
            cacheManager.putPlayerVaults(playerUUID, vaults);
            cacheManager.incrementCacheVersion(playerUUID);
        }
    }

    /**
     * Checks in order: load if nothing is cached; reload if the array is too short for an allowed
     * index; refuse an out-of-range index unless unlocked; refuse an index an admin has locked;
     * then open from the array or load that single vault. After a load the method runs again, so
     * every check repeats on fresh data.
     */
    public void openAndRegisterVault(Player player, int vaultNumber) {
        UUID playerUUID = player.getUniqueId();
        int vaultCount = getPlayerVaultCount(playerUUID);
        boolean hasUnlockedPermission = player.hasPermission("cocovaults.unlocked." + (vaultNumber + 1));

        if (!areVaultsLoaded(playerUUID)) {
            // Example: count 3, index 5 and cocovaults.unlocked.6 gives a load count of max(3, 6)
            // = 6, so the array reaches index 5.
            int loadCount = hasUnlockedPermission ? Math.max(vaultCount, vaultNumber + 1) : vaultCount;
            loadVaultForPlayer(playerUUID, loadCount)
                    .thenRun(() -> openAndRegisterVault(player, vaultNumber));
            return;
        }

        Inventory[] vaults = cacheManager.getPlayerVaults(playerUUID);
        // The array is reloaded larger when an index within the count or unlocked lies past its
        // end, e.g. after the count was raised; any other index is rejected by the check below.
        if (vaults == null || (vaults.length <= vaultNumber && (hasUnlockedPermission || vaultNumber < vaultCount))) {
            int loadCount = hasUnlockedPermission ? Math.max(vaultCount, vaultNumber + 1) : vaultCount;
            loadVaultForPlayer(playerUUID, loadCount)
                    .thenRun(() -> openAndRegisterVault(player, vaultNumber));
            return;
        }

        // Only without the unlock permission is the range enforced here; by this point an unlocked
        // index already lies within the array.
        if (!hasUnlockedPermission && (vaultNumber < 0 || vaultNumber >= vaultCount)) {
            String noMore = configLoader.getPrefixedMessage("No-More-Vaults");
            if (noMore != null)
                player.sendMessage(noMore);
            return;
        }

        // Uses the same zero-based index that openVaultForAdminDirectly adds to the lock set.
        if (lockedVaults.getOrDefault(playerUUID, Collections.emptySet()).contains(vaultNumber)) {
            String lockedMsg = configLoader.getPrefixedMessage("Vault-Locked-By-Admin");
            if (lockedMsg != null)
                player.sendMessage(lockedMsg);
            return;
        }

        // A slot is null after deleteVault clears it, and then only that one vault is loaded.
        Inventory existingVault = vaults[vaultNumber];
        if (existingVault == null) {
            loadSingleVaultAndOpen(player, playerUUID, vaultNumber, vaults);
        } else {
            // An already cached vault is opened on the server thread through runTask.
            Bukkit.getScheduler().runTask(main, () -> openVaultSafely(player, existingVault, vaultNumber));
        }
    }

    /**
     * Runs on the scheduler and tries the single-vault cache, then a storage read that blocks this
     * thread with join. A null result becomes a new empty 54-slot vault. Writing the array slot
     * and opening both happen on the server thread.
     */
    private void loadSingleVaultAndOpen(Player player, UUID playerUUID, int vaultNumber, Inventory[] vaults) {
        scheduler.execute(() -> {
            Inventory loaded = cacheManager.getSingleVault(playerUUID, vaultNumber);
            if (loaded == null) {
                loaded = storageManager.loadSingleVaultData(playerUUID, vaultNumber).join();
                if (loaded != null)
                    cacheManager.putSingleVault(playerUUID, vaultNumber, loaded);
            }
            Inventory finalLoaded = loaded;
            Bukkit.getScheduler().runTask(main, () -> {
                Inventory toOpen = finalLoaded != null ? finalLoaded : createNewVaultInventory(vaultNumber);
                // Writes into the array the caller fetched from the cache, so the loaded vault
                // stays available for later opens and saves.
                vaults[vaultNumber] = toOpen;
                openVaultSafely(player, toOpen, vaultNumber);
            });
        });
    }

    /**
     * The player sees a copy, never the cached inventory itself: a new inventory with the same
     * size, the custom or default title, and cloned stacks. The copy then replaces the cached
     * entry, so what the player edits is what later saves write. The copy is also registered in
     * openedVaults, openedInventories, inventoryOwners and inventoryVaultNumbers, and the player's
     * last activity time is updated.
     */
    private void openVaultSafely(Player player, Inventory vault, int vaultNumber) {
        // Processamento do nome da vault
        String customName = cacheManager.getVaultName(player.getUniqueId(), vaultNumber);
        if (customName == null) {
            // If the name is not cached, this is a synchronous storage read on the calling thread.
            customName = storageManager.loadVaultNameSync(player.getUniqueId(), vaultNumber);
            if (customName != null) {
                cacheManager.putVaultName(player.getUniqueId(), vaultNumber, customName);
            }
        }

        // A missing or blank name falls back to Player-Vault with the one-based number.
        if (customName == null || customName.trim().isEmpty()) {
            customName = configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(vaultNumber + 1));
        }

        String finalTitle = colorizeOrPlain(customName, player);

        // Criar inventário com o tamanho correto
        Inventory renamedInventory = Bukkit.createInventory(null, vault.getSize(), finalTitle);

        // Clonar os itens do inventário original
        ItemStack[] contents = vault.getContents();
        ItemStack[] clonedContents = new ItemStack[contents.length];

        // Null slots stay null in the clone array, so empty positions are preserved.
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                clonedContents[i] = contents[i].clone();
            }
        }

        renamedInventory.setContents(clonedContents);

        // Atualizar cache
        Inventory[] playerVaults = cacheManager.getPlayerVaults(player.getUniqueId());
        // Skipped when the cache was cleared between loading and opening; the vault still opens.
        if (playerVaults != null) {
            playerVaults[vaultNumber] = renamedInventory;
            cacheManager.putPlayerVaults(player.getUniqueId(), playerVaults);
        }

        // Abrir inventário
        player.openInventory(renamedInventory);
        openedVaults.put(player.getUniqueId(), vaultNumber);
        registerOpenedInventory(player, renamedInventory);
        main.playerLastActivity.put(player.getUniqueId(), System.currentTimeMillis());
        inventoryVaultNumbers.put(renamedInventory, vaultNumber);

        String openSoundName = configLoader.getSettings().getString("Misc-Settings.Open-Sound",
                "BLOCK_ENDER_CHEST_OPEN");
        try {
            // Sound.valueOf throws IllegalArgumentException for an unknown configured name. That
            // is ignored, so the vault still opens, just without a sound.
            player.playSound(player.getLocation(), Sound.valueOf(openSoundName), 1f, 1f);
        } catch (IllegalArgumentException ignored) {
        }

        String opened = configLoader.getPrefixedMessage("Opened-Vault");
        if (opened != null) {
            opened = opened.replace("%vault%", String.valueOf(vaultNumber + 1));
            player.sendMessage(opened);
        }
    }

    /**
     * If the online owner's recorded index equals this one, their open inventory is closed and
     * they are told why. The index is then locked, with expiry scheduled, and the vault is loaded
     * if needed. An index past the array produces Admin-No-Vault only when vaults were already
     * loaded; after a fresh load nothing is sent.
     */
    public void openVaultForAdminDirectly(Player admin, OfflinePlayer target, int vaultNumber) {
        UUID targetUUID = target.getUniqueId();

        Player owner = Bukkit.getPlayer(targetUUID);
        if (owner != null && owner.isOnline()) {
            Integer openedVaultNumber = openedVaults.get(owner.getUniqueId());
            if (openedVaultNumber != null && openedVaultNumber == vaultNumber) {
                owner.closeInventory();
                String msg = configLoader.getPrefixedMessage("Vault-Closed-Due-To-Admin-Edit");
                if (msg != null)
                    owner.sendMessage(msg);
            }
        }

        // newKeySet returns a concurrent set, so the expiry task on the scheduler can remove
        // entries while server-thread code reads them.
        lockedVaults.computeIfAbsent(targetUUID, k -> ConcurrentHashMap.newKeySet()).add(vaultNumber);
        // The lock expires after 2 seconds, not when the admin closes the vault. If
        // clearPlayerCaches has already dropped this player's entries, there is nothing to remove.
        ScheduledFuture<?> expirationTask = scheduler.schedule(() -> {
            lockedVaults.getOrDefault(targetUUID, Collections.emptySet()).remove(vaultNumber);
            lockExpirations.computeIfPresent(targetUUID, (k, expirations) -> {
                expirations.remove(vaultNumber);
                return expirations;
            });
        }, 2, TimeUnit.SECONDS);
        // Stored under owner and index. The expiry task removes this entry when it runs.
        lockExpirations.computeIfAbsent(targetUUID, k -> new ConcurrentHashMap<>()).put(vaultNumber, expirationTask);

        if (!areVaultsLoaded(targetUUID)) {
            int vaultQuantity = getPlayerVaultCount(targetUUID);
            // thenRun runs on the thread that completed the load. A cached vault is then handed to
            // the server thread, while a null slot goes through loadAdminVaultAndOpen.
            loadVaultForPlayer(targetUUID, vaultQuantity).thenRun(() -> {
                Inventory[] vaults = cacheManager.getPlayerVaults(targetUUID);
                if (vaults != null && vaultNumber < vaults.length) {
                    if (vaults[vaultNumber] == null) {
                        loadAdminVaultAndOpen(admin, targetUUID, vaultNumber, vaults);
                    } else {
                        Bukkit.getScheduler().runTask(main,
                                () -> openVaultSafelyForAdmin(admin, vaults[vaultNumber], vaultNumber, target));
                    }
                }
            });
            return;
        }

        Inventory[] vaults = cacheManager.getPlayerVaults(targetUUID);
        if (vaults != null && vaultNumber < vaults.length) {
            if (vaults[vaultNumber] == null) {
                loadAdminVaultAndOpen(admin, targetUUID, vaultNumber, vaults);
            } else {
                // On the already-loaded path the vault opens directly on the calling thread, with
                // no runTask.
                openVaultSafelyForAdmin(admin, vaults[vaultNumber], vaultNumber, target);
            }
        } else {
            String noVault = configLoader.getPrefixedMessage("Admin-No-Vault");
            if (noVault != null)
                admin.sendMessage(noVault);
        }
    }

    /**
     * Same steps as loadSingleVaultAndOpen. The opening method receives the target from
     * getOfflinePlayer, so the owner does not have to be online.
     */
    private void loadAdminVaultAndOpen(Player admin, UUID targetUUID, int vaultNumber, Inventory[] vaults) {
        scheduler.execute(() -> {
            Inventory vault = cacheManager.getSingleVault(targetUUID, vaultNumber);
            if (vault == null) {
                vault = storageManager.loadSingleVaultData(targetUUID, vaultNumber).join();
                if (vault != null)
                    cacheManager.putSingleVault(targetUUID, vaultNumber, vault);
            }
            Inventory finalVault = vault;
            Bukkit.getScheduler().runTask(main, () -> {
                vaults[vaultNumber] = finalVault != null ? finalVault : createNewVaultInventory(vaultNumber);
                openVaultSafelyForAdmin(admin, vaults[vaultNumber], vaultNumber, Bukkit.getOfflinePlayer(targetUUID));
            });
        });
    }

    /**
     * Titles get " - " plus the target's name; with no custom name the title is "Vault n - name"
     * rather than the configured Player-Vault title. Unlike the player path, the copy goes into
     * adminInventories and inventoryOwners with the target's UUID, is not added to
     * openedInventories, and no Opened-Vault message is sent.
     */
    private void openVaultSafelyForAdmin(Player admin, Inventory vault, int vaultNumber, OfflinePlayer target) {
        UUID targetUUID = target.getUniqueId();

        String customName = cacheManager.getVaultName(targetUUID, vaultNumber);
        if (customName == null) {
            customName = storageManager.loadVaultNameSync(targetUUID, vaultNumber);
            if (customName != null)
                cacheManager.putVaultName(targetUUID, vaultNumber, customName);
        }

        if (customName != null && !customName.trim().isEmpty()) {
            customName = customName + " - " + target.getName();
        } else {
            customName = "Vault " + (vaultNumber + 1) + " - " + target.getName();
        }

        // Colour handling follows the admin's Rename-Color permission, not the owner's.
        String finalTitle = colorizeOrPlain(customName, admin);

        // Criar novo inventário com o mesmo tamanho e conteúdo
        Inventory renamedInventory = Bukkit.createInventory(null, vault.getSize(), finalTitle);

        // Clonar todos os itens
        ItemStack[] contents = vault.getContents();
        ItemStack[] clonedContents = new ItemStack[contents.length];

        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                clonedContents[i] = contents[i].clone();
            }
        }

        renamedInventory.setContents(clonedContents);

        // Atualizar cache
        Inventory[] playerVaults = cacheManager.getPlayerVaults(targetUUID);
        playerVaults[vaultNumber] = renamedInventory;
        cacheManager.putPlayerVaults(targetUUID, playerVaults);

        admin.openInventory(renamedInventory);
        // Keyed by the admin's UUID, so isGuiOpenedVault and isPlayerViewingVault answer for the
        // admin, not for the owner.
        openedVaults.put(admin.getUniqueId(), vaultNumber);
        inventoryOwners.put(renamedInventory, targetUUID);
        inventoryVaultNumbers.put(renamedInventory, vaultNumber);
        adminInventories.put(renamedInventory, true);

        main.playerLastActivity.put(admin.getUniqueId(), System.currentTimeMillis());
        String openSoundName = configLoader.getSettings().getString("Misc-Settings.Open-Sound",
                "BLOCK_ENDER_CHEST_OPEN");
        try {
            admin.playSound(admin.getLocation(), Sound.valueOf(openSoundName), 1f, 1f);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Same 54-slot size and Player-Vault title as the empty vaults built by the UUID loader.
     */
    private Inventory createNewVaultInventory(int vaultNumber) {
        return Bukkit.createInventory(null, 54, configLoader.getGuiName("Player-Vault")
                .replace("%vault%", String.valueOf(vaultNumber + 1)));
    }

    /**
     * The index is checked against the count only, not against unlocked permissions. The cache is
     * updated before the save, so the GUI shows the new name at once. The confirmation runs on the
     * server thread after the save, with %vault% replaced by the new name, and the version is
     * bumped right after the save starts rather than once it finishes.
     */
    public void renameVault(Player player, int vaultNumber, String newName) {
        UUID playerUUID = player.getUniqueId();
        int vaultCount = getPlayerVaultCount(playerUUID);
        if (vaultNumber < 0 || vaultNumber >= vaultCount) {
            String invalidVault = configLoader.getPrefixedMessage("Invalid-Vault");
            if (invalidVault != null)
                player.sendMessage(invalidVault);
            return;
        }

        cacheManager.putVaultName(playerUUID, vaultNumber, newName);
        storageManager.saveVaultName(playerUUID, vaultNumber, newName)
                .thenRun(() -> Bukkit.getScheduler().runTask(main, () -> {
                    String renamedMsg = configLoader.getPrefixedMessage("Vault-Renamed");
                    if (renamedMsg != null) {
                        renamedMsg = renamedMsg.replace("%vault%", newName);
                        player.sendMessage(renamedMsg);
                    }
                })).exceptionally(ex -> {
                    logManager.error("Rename error", ex.getMessage());
                    return null;
                });
        cacheManager.incrementCacheVersion(playerUUID);
    }

    /**
     * containsValue scans every stored GUI. isGuiInventory performs the same check.
     */
    public boolean isVaultGUI(Inventory inventory) {
        return guiInventories.containsValue(inventory);
    }

    public boolean isGuiInventory(Inventory inventory) {
        return guiInventories.containsValue(inventory);
    }

    /**
     * True only while an index is recorded and it lies inside the cached array. If the cache has
     * been dropped, the result is false even with a vault open.
     */
    public boolean isPlayerViewingVault(Player player) {
        UUID playerUUID = player.getUniqueId();
        if (openedVaults.containsKey(playerUUID)) {
            int vaultNumber = openedVaults.get(playerUUID);
            Inventory[] vaults = cacheManager.getPlayerVaults(playerUUID);
            return vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length;
        }
        return false;
    }

    /**
     * Checks in order: a stored GUI gives false; a registered copy gives true; otherwise the title
     * is read by reflection. title() returning an Adventure Component is tried first and
     * getTitle() only when that method is missing; any other failure gives false. A title matches
     * if it starts with "Vault " or contains "CocoVault".
     */
    public boolean isVault(Inventory inventory) {
        if (isVaultGUI(inventory) || inventory == null)
            return false;
        if (openedInventories.contains(inventory))
            return true;
        String title;
        try {
            // 1) API Adventure (método title)
            Method titleMethod = inventory.getClass().getMethod("title");
            Component titleComponent = (Component) titleMethod.invoke(inventory);
            title = LegacyComponentSerializer.legacySection().serialize(titleComponent);
        } catch (NoSuchMethodException e) {
            try {
                // 2) API legada (método getTitle)
                Method getTitleMethod = inventory.getClass().getMethod("getTitle");
                title = (String) getTitleMethod.invoke(inventory);
            } catch (Exception ex) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return title != null && (title.startsWith("Vault ") || title.contains("CocoVault"));
    }

    /**
     * Membership in any of the three registries, with no title matching, unlike isVault.
     */
    public boolean isPluginInventory(Inventory inventory) {
        return guiInventories.containsValue(inventory) ||
                openedInventories.contains(inventory) ||
                adminInventories.containsKey(inventory);
    }

    public boolean isAdminInventory(Inventory inventory) {
        return adminInventories.containsKey(inventory);
    }

    /**
     * The item is checked twice: against its own Material and against the Material that XMaterial
     * resolves for it. A match on either one counts.
     */
    public boolean isItemBlacklisted(ItemStack item) {
        if (item == null || item.getType() == Material.AIR)
            return false;
        XMaterial xMaterial = XMaterial.matchXMaterial(item);
        return configLoader.isBlacklisted(item.getType()) ||
                configLoader.isBlacklisted(xMaterial.parseMaterial());
    }

    /**
     * Works only for online owners. It returns false when the owner is offline, the index is at or
     * past the count, nothing is cached, or the index lies outside the array. On success the slot
     * is cleared, storage deletion is requested without waiting for it, and the array is
     * re-stored; cached icons and names are left as they were.
     */
    public boolean deleteVault(UUID playerUUID, int vaultNumber) {
        Player p = Bukkit.getPlayer(playerUUID);
        if (p == null)
            return false;
        int vaultQuantity = getPlayerVaultCount(playerUUID);
        if (vaultNumber >= vaultQuantity)
            return false;

        Inventory[] vaults = cacheManager.getPlayerVaults(playerUUID);
        if (vaults == null || vaultNumber < 0 || vaultNumber >= vaults.length)
            return false;

        vaults[vaultNumber] = null;
        storageManager.deleteVaultData(playerUUID, vaultNumber);
        cacheManager.putPlayerVaults(playerUUID, vaults);
        cacheManager.incrementCacheVersion(playerUUID);
        return true;
    }

    /**
     * Covers min(count, array length) indices; with count 5 and an array of 3, only indices 0 to 2
     * are saved. Null slots are skipped. Each storage call runs in its own supplyAsync on the
     * common pool, and the returned future completes once all of them have.
     */
    public CompletableFuture<Void> saveVaultForPlayer(UUID playerUUID) {
        Inventory[] vaults = cacheManager.getPlayerVaults(playerUUID);
        if (vaults == null)
            return CompletableFuture.completedFuture(null);

        int vaultCount = getPlayerVaultCount(playerUUID);
        vaultCount = Math.min(vaultCount, vaults.length);
        List<CompletableFuture<Boolean>> futures = new ArrayList<>(vaultCount);
        for (int i = 0; i < vaultCount; i++) {
            final int vaultNumber = i;
            Inventory vault = vaults[i];
            if (vault != null) {
                ItemStack icon = getVaultIcon(playerUUID, i);
                String name = cacheManager.getVaultName(playerUUID, i);
                if (name == null) {
                    // The name is read only for the default check below and is not passed to the
                    // save.
                    name = storageManager.loadVaultNameSync(playerUUID, i);
                    if (name != null) {
                        cacheManager.putVaultName(playerUUID, i, name);
                    }
                }

                boolean empty = isInventoryEmpty(vault);
                // Only the material is compared, so any chest icon counts as default, even one
                // with custom metadata.
                boolean defaultIcon = icon.getType() == Material.CHEST;
                boolean noName = name == null || name.isEmpty();

                // A vault that is empty, has the default icon and no name is deleted from storage
                // instead of saved, so untouched vaults leave no stored record.
                if (empty && defaultIcon && noName) {
                    // Usar método síncrono em thread apropriada
                    futures.add(CompletableFuture.supplyAsync(() -> {
                        storageManager.deleteVaultDataSync(playerUUID, vaultNumber);
                        return true;
                    }));
                } else {
                    futures.add(CompletableFuture.supplyAsync(() -> {
                        storageManager.saveVaultDataSync(playerUUID, vaultNumber, vault, icon);
                        return true;
                    }));
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    private boolean isInventoryEmpty(Inventory inventory) {
        if (inventory == null)
            return true;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR)
                return false;
        }
        return true;
    }

    /**
     * Runs on the calling thread and covers the whole cached array, not limited by the count. It
     * has no delete-when-empty rule. The name lookup only fills the name cache; names are not
     * passed to the save.
     */
    public void saveVaultForPlayerSync(UUID playerUUID) {
        Inventory[] vaults = cacheManager.getPlayerVaults(playerUUID);
        if (vaults != null) {
            for (int i = 0; i < vaults.length; i++) {
                if (vaults[i] != null) {
                    ItemStack vaultIcon = getVaultIcon(playerUUID, i);
                    String name = cacheManager.getVaultName(playerUUID, i);
                    if (name == null) {
                        name = storageManager.loadVaultNameSync(playerUUID, i);
                        if (name != null) {
                            cacheManager.putVaultName(playerUUID, i, name);
                        }
                    }
                    storageManager.saveVaultDataSync(playerUUID, i, vaults[i], vaultIcon);
                }
            }
        }
    }


    /**
     * Runs as one task on the scheduler: each online player is saved through the old manager, with
     * failures logged and skipped, then the reference is swapped, caches cleared and reloads
     * queued. The reloads land on the same single thread, so they run only after this task has
     * finished.
     */
    public CompletableFuture<Void> switchStorageManager(StorageManager newStorageManager) {
    return CompletableFuture.runAsync(() -> {
        // 1. Salvar todos os dados do armazenamento antigo
        Set<UUID> playerUUIDs = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerUUIDs.add(player.getUniqueId());
        }
        
        for (UUID playerUUID : playerUUIDs) {
            try {
                // Usar método síncrono antigo
                saveVaultForPlayerSync(playerUUID);
            } catch (Exception e) {
                logManager.error("Storage switch error for " + playerUUID, e.getMessage());
            }
        }
        
        // 2. Atualizar referência de armazenamento
        this.storageManager = newStorageManager;
        logManager.info("StorageManager switched to " + newStorageManager.getClass().getSimpleName());
        
        // 3. Invalidar todos os caches
        clearAllCaches();
        
        // 4. Recarregar dados no novo armazenamento
        for (Player player : Bukkit.getOnlinePlayers()) {
            loadVaultForPlayer(player);
        }
    }, scheduler);
}

    /**
     * First run after 5 minutes, then every 5 minutes, on the scheduler. Only online players are
     * visited; those whose cache is invalid are saved synchronously and then cleared. The catch
     * matters because scheduleAtFixedRate stops all later runs once a run throws.
     */
    public void startCacheMaintenanceTask() {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    UUID uuid = player.getUniqueId();
                    if (!isCacheValid(uuid)) {
                        saveVaultForPlayerSync(uuid);
                        clearPlayerCaches(uuid);
                    }
                }
            } catch (Exception e) {
                logManager.error("Cache maintenance error", e.getMessage());
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    public boolean isCacheValid(UUID playerUUID) {
        // 600_000 ms is 10 minutes, passed as the window to the cache manager's validity check.
        return cacheManager.isCacheValid(playerUUID, 600_000);
    }

    /**
     * Loaded means an array is cached, whatever its length and whether it holds null slots.
     */
    public boolean areVaultsLoaded(UUID playerUUID) {
        return cacheManager.getPlayerVaults(playerUUID) != null;
    }

    /**
     * Online players get a base from the cached permission count or from
     * calculatePlayerVaultCount, and a value of 0 or less keeps the base at 1; offline players
     * always have base 1. The configured bonus is added and the total capped. Example: quantity.4,
     * bonus 2 and max 5 give 6, capped to 5; offline with bonus 2 gives 3.
     */
    public int getPlayerVaultCount(UUID playerUUID) {
        int baseCount = 1;
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            Integer cached = cacheManager.getPermissionCount(playerUUID);
            // A cached count is the base as well, so bonus and cap apply to it on every call.
            int permCount = cached != null ? cached : calculatePlayerVaultCount(player);
            if (permCount > 0) {
                baseCount = permCount;
            }
            // Caches only the permission-derived base, never the total; setPlayerVaultCount writes
            // the same slot, which gets bonus and cap the same way.
            cacheManager.putPermissionCount(playerUUID, baseCount);
        }
        int bonus = configLoader.getAdditionalVaults(playerUUID);
        int total = baseCount + bonus;
        int maxAllowed = configLoader.getMaxVaults();
        if (total > maxAllowed)
            total = maxAllowed;
        return total;
    }

    public Inventory[] getCachedVaults(UUID playerUUID) {
        return cacheManager.getPlayerVaults(playerUUID);
    }

    /**
     * On a cache miss a fresh default item is built from configuration; it is not stored in the
     * cache.
     */
    public ItemStack getVaultIcon(UUID playerUUID, int vaultNumber) {
        ItemStack cached = cacheManager.getVaultIcon(playerUUID, vaultNumber);
        if (cached != null)
            return cached;
        return getItemFromConfig("GUI-Items.Default-Vault", "CHEST");
    }

    public Inventory[] getPlayerVaults(UUID playerUUID) {
        return cacheManager.getPlayerVaults(playerUUID);
    }

    public UUID getInventoryOwner(Inventory inventory) {
        return inventoryOwners.get(inventory);
    }

    /**
     * Returns -1 for any inventory not registered by one of the open methods.
     */
    public int getVaultNumber(Inventory inventory) {
        return inventoryVaultNumbers.getOrDefault(inventory, -1);
    }

    /**
     * Removes only the openedVaults entry; the copy stays in the other registries.
     */
    public void removeOpenedVault(Player player) {
        openedVaults.remove(player.getUniqueId());
    }

    /**
     * Removes the copy from every registry and clears the viewer's open index, whether it was
     * opened by an admin or by its owner.
     */
    public void removeOpenedAdminVault(Player player, Inventory inventory) {
        adminInventories.remove(inventory);
        inventoryOwners.remove(inventory);
        inventoryVaultNumbers.remove(inventory);
        openedVaults.remove(player.getUniqueId());
        openedInventories.remove(inventory);
    }

    public void clearAllCaches() {
        cacheManager.invalidateAll();
        playerCurrentPages.clear();
    }

    /**
     * The highest held node of cocovaults.quantity.1..1000, asked from the top down, so a lone
     * quantity.5 with no lower nodes counts as 5. Returns 1 when nothing matches, so the count is
     * never below 1.
     */
    public int calculatePlayerVaultCount(Player player) {
        // The loop stops before 1 because 1 is the fallback anyway, so a player with no nodes
        // costs 999 permission checks.
        for (int quantity = 1000; quantity > 1; quantity--) {
            if (player.hasPermission("cocovaults.quantity." + quantity)) {
                return quantity;
            }
        }
        return 1;
    }

    /**
     * Values of 0 or less make getPlayerVaultCount use a base of 1.
     */
    public void setPlayerVaultCount(UUID playerUUID, int vaultCount) {
        cacheManager.putPermissionCount(playerUUID, vaultCount);
    }

    /**
     * Without the Rename-Color permission, & codes become section signs and are then stripped, so
     * "&aGold" comes out as "Gold". With it, text already holding section signs goes through a
     * legacy round trip, and anything else is parsed as MiniMessage, with the legacy parser used
     * as a fallback if that parse throws.
     */
    public String colorizeOrPlain(String rawText, Player player) {
        if (!player.hasPermission(configLoader.getPermission("Rename-Color"))) {
            return ChatColor.stripColor(rawText.replace('&', '§'));
        }
        if (rawText.contains("§")) { // Sinaliza uso de serializer legado
            Component comp = LegacyComponentSerializer.legacySection().deserialize(rawText);
            return LegacyComponentSerializer.legacySection().serialize(comp);
        }
        try {
            Component comp = miniMessage.deserialize(rawText);
            return LegacyComponentSerializer.legacySection().serialize(comp);
        } catch (Exception e) {
            Component fallback = LegacyComponentSerializer.legacySection().deserialize(rawText);
            return LegacyComponentSerializer.legacySection().serialize(fallback);
        }
    }

    /**
     * Pending lock-expiry futures are not cancelled; only the maps are dropped, and each task
     * later finds nothing to remove.
     */
    public void clearPlayerCaches(UUID uuid) {
        cacheManager.invalidateAllForPlayer(uuid);
        playerCurrentPages.remove(uuid);
        openedVaults.remove(uuid);
        lockedVaults.remove(uuid);
        lockExpirations.remove(uuid);
    }

    /**
     * Prints the cache manager's own statistics, then logs the total number of cache entries.
     */
    public void printCacheStatistics() {
        cacheManager.printCacheStats();
        logManager.info("Total cache entries: " + cacheManager.getTotalCacheSize());
    }

    /**
     * shutdownNow interrupts running work and discards queued tasks, including pending lock
     * expiries and saves queued by setVaultIcon. The cache manager is shut down, then the
     * scheduler gets up to 5 seconds to finish. An interrupt during that wait restores the
     * thread's interrupt flag.
     */
    public void shutdownExecutors() {
        try {
            scheduler.shutdownNow();
            cacheManager.shutdown();
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
