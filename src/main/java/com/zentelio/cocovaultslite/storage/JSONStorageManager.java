/*
 * Keeps each player's vaults as one JSON document in the plugin's vaults folder, with an in-memory
 * cache in front of it. Reads and edits go through getPlayerData, which returns the cached object
 * or reads the file. An edit changes that object in place, and scheduleWrite then queues a deep
 * copy of it. A single writer thread drains the queue every two seconds and writes each player's
 * newest snapshot through a temp file, while a thirty-second task trims the cache once it passes
 * its size cap. Asynchronous methods wrap their blocking counterparts on a two-thread I/O pool,
 * and shutdown must run last so queued writes are flushed.
 */
package com.zentelio.cocovaultslite.storage;

import com.zentelio.cocovaults.libs.gson.Gson;
import com.zentelio.cocovaults.libs.gson.GsonBuilder;
import com.zentelio.cocovaults.libs.gson.JsonElement;
import com.zentelio.cocovaults.libs.gson.JsonObject;
import com.zentelio.cocovaults.libs.gson.JsonParser;
import com.zentelio.cocovaults.libs.gson.stream.JsonReader;
import com.zentelio.cocovaultslite.Main;
import com.zentelio.cocovaultslite.config.ConfigLoader;
import com.zentelio.cocovaultslite.internal.LogManager;
import com.zentelio.cocovaultslite.util.InventorySerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class JSONStorageManager implements StorageManager {

    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;

    /**
     * Holds the live object that each edit changes in place; the write queue only ever gets copies
     * of these objects.
     */
    private final ConcurrentHashMap<UUID, JsonObject> memoryCache = new ConcurrentHashMap<>();
    /**
     * Last time each player was read or edited, which cleanupCache uses to age and rank entries.
     * It can also hold players with no cached object, because getPlayerData records the access
     * before a lookup that finds no file.
     */
    private final ConcurrentHashMap<UUID, Long> lastAccess = new ConcurrentHashMap<>();

    private final ScheduledExecutorService asyncWriter;
    private final ExecutorService ioExecutor;
    private final Gson gson;
    private final File vaultsDirectory;
    private final ItemStack defaultIcon;

    /**
     * Operations offered and not yet polled: scheduleWrite increments it, and processWriteQueue
     * decreases it by each batch size.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger(0);
    private final ConcurrentLinkedQueue<WriteOperation> writeQueue = new ConcurrentLinkedQueue<>();

    private static final int IO_THREADS = 2;
    /**
     * Ten minutes, but entries past this age are only dropped once the cache is over
     * MAX_CACHE_SIZE.
     */
    private static final long CACHE_TTL_MS = 600_000;
    private static final int MAX_CACHE_SIZE = 500;

    /**
     * A queued snapshot of one player's document; data is a deep copy, so edits made after queuing
     * never reach it.
     */
    private static class WriteOperation {
        final UUID playerUUID;
        final JsonObject data;
        final long timestamp;

        WriteOperation(UUID playerUUID, JsonObject data) {
            this.playerUUID = playerUUID;
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public JSONStorageManager(Main main, ConfigLoader configLoader) {
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = main.logManager;
        // HTML escaping is off, so characters such as <, > and & in names and serialized items are
        // written as they are rather than as unicode escapes.
        this.gson = new GsonBuilder().disableHtmlEscaping().create();

        this.vaultsDirectory = ensureDirectoryExists(new File(main.getDataFolder(), "vaults"));

        // Both pools use daemon threads at minimum priority, so they don't keep the JVM alive;
        // shutdown still waits up to five seconds on each one.
        this.ioExecutor = Executors.newFixedThreadPool(IO_THREADS, r -> {
            Thread t = new Thread(r, "CocoVaults-IO");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        this.asyncWriter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CocoVaults-Writer");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        // The first run comes after two seconds and then every two, while cleanup starts after
        // thirty. Both tasks share the one writer thread, so a slow batch of writes delays the
        // cache trim and the other way round.
        asyncWriter.scheduleAtFixedRate(this::processWriteQueue, 2, 2, TimeUnit.SECONDS);
        asyncWriter.scheduleAtFixedRate(this::cleanupCache, 30, 30, TimeUnit.SECONDS);

        // Shared CHEST stack returned whenever a vault has no stored icon; isDefaultIcon treats a
        // chest as default, so a chest icon is never written to disk.
        this.defaultIcon = new ItemStack(Material.CHEST);
    }

    public void shutdown() {
        logManager.info("Shutting down JSON storage system...");

        try {
            // This cancels the periodic tasks, while ioExecutor still runs tasks already
            // submitted, and their saves add to the queue that is flushed below.
            asyncWriter.shutdown();
            ioExecutor.shutdown();

            if (!asyncWriter.awaitTermination(5, TimeUnit.SECONDS)) asyncWriter.shutdownNow();
            if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) ioExecutor.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Once the executors have stopped, and the saves still running on them have queued their
        // writes, the whole queue is flushed on the calling thread, 20 operations a run.
        while (!writeQueue.isEmpty()) processWriteQueue();

        logManager.info("JSON storage system shut down");
    }

    /**
     * Returns the same File; mkdirs also creates any missing parent folders.
     */
    private File ensureDirectoryExists(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void processWriteQueue() {
        if (writeQueue.isEmpty()) return;

        // Keyed by UUID, so when one player has several operations in a batch, the later ones
        // replace the earlier ones and only the newest snapshot is written. For example, three
        // saves within two seconds become one disk write.
        Map<UUID, JsonObject> toWrite = new HashMap<>();
        WriteOperation op;
        int processed = 0;

        // Batch at most 20 operations per run; check the limit before polling so no operation is dropped
        while (processed < 20 && (op = writeQueue.poll()) != null) {
            toWrite.put(op.playerUUID, op.data);
            processed++;
        }

        // Reduced by the number of operations polled, not by the number of distinct players
        // written.
        pendingWrites.addAndGet(-processed);

        for (Map.Entry<UUID, JsonObject> entry : toWrite.entrySet()) {
            try {
                // A failure for one player is logged and the loop goes on with the rest of the
                // batch; that snapshot is not queued again.
                writePlayerDataToDisk(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                logManager.error("Write error", e.getMessage());
            }
        }
    }

    private void cleanupCache() {
        // While the cache holds 500 players or fewer, nothing is evicted, however old.
        if (memoryCache.size() <= MAX_CACHE_SIZE) return;

        long now = System.currentTimeMillis();
        List<UUID> toRemove = new ArrayList<>();

        for (Map.Entry<UUID, Long> entry : lastAccess.entrySet()) {
            if (now - entry.getValue() > CACHE_TTL_MS) {
                toRemove.add(entry.getKey());
            }
        }

        for (UUID uuid : toRemove) {
            memoryCache.remove(uuid);
            lastAccess.remove(uuid);
        }

        // Still over the cap after the age pass, so the oldest accesses go first until the cache
        // is 100 below the cap. For example, 650 cached players give 650 - 500 + 100 = 250
        // removals, leaving 400 when every ranked entry is cached.
        if (memoryCache.size() > MAX_CACHE_SIZE) {
            List<Map.Entry<UUID, Long>> sorted = new ArrayList<>(lastAccess.entrySet());
            sorted.sort(Map.Entry.comparingByValue());

            int toRemoveCount = memoryCache.size() - MAX_CACHE_SIZE + 100;
            for (int i = 0; i < Math.min(toRemoveCount, sorted.size()); i++) {
                UUID uuid = sorted.get(i).getKey();
                memoryCache.remove(uuid);
                lastAccess.remove(uuid);
            }
        }
    }

    /**
     * Records the access before the lookup, so even a player with no file counts as recently used.
     * A missing file gives a fresh empty object that is not cached until it is saved; an
     * unreadable one fails the call.
     */
    private JsonObject getPlayerData(UUID playerUUID) {
        lastAccess.put(playerUUID, System.currentTimeMillis());

        JsonObject cached = memoryCache.get(playerUUID);
        if (cached != null) return cached;

        JsonObject data = loadPlayerDataFromDisk(playerUUID);
        if (data != null) memoryCache.put(playerUUID, data);
        return data != null ? data : new JsonObject();
    }

    /**
     * Called from the synchronized edit methods, so the deep copy is taken while no other edit can
     * change the same object; the cache keeps the live object and the queue gets the copy.
     */
    private void scheduleWrite(UUID playerUUID, JsonObject data) {
        memoryCache.put(playerUUID, data);
        lastAccess.put(playerUUID, System.currentTimeMillis());
        writeQueue.offer(new WriteOperation(playerUUID, deepCopy(data)));
        pendingWrites.incrementAndGet();
    }

    /**
     * Serializes to a JSON string and parses it back, so the copy shares no nested object with the
     * original.
     */
    private JsonObject deepCopy(JsonObject original) {
        return JsonParser.parseString(gson.toJson(original)).getAsJsonObject();
    }

    @Override
    public CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon) {
        // Runs the synchronized version on the I/O pool. The future completes once the change is
        // cached and queued, not once it reaches disk.
        return CompletableFuture.runAsync(() -> saveVaultDataSync(playerUUID, vaultNumber, inventory, icon), ioExecutor);
    }

    /**
     * This and the other edits of a player's cached data are synchronized, since the two I/O
     * threads would otherwise change and copy the same JSON object at once.
     */
    @Override
    public synchronized void saveVaultDataSync(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon) {
        JsonObject playerData = getPlayerData(playerUUID);
        JsonObject vaults = getVaultsObject(playerData);
        String key = String.valueOf(vaultNumber);

        // A vault is kept only if it has items, a non-default icon or a non-blank name.
        boolean inventoryEmpty = isInventoryEmpty(inventory);
        boolean iconDefault = isDefaultIcon(icon);

        // A vault that is absent, or has no name key, counts as unnamed.
        boolean nameEmpty = true;
        JsonObject existingVault = vaults.has(key) ? vaults.getAsJsonObject(key) : null;
        if (existingVault != null && existingVault.has("name")) {
            String name = existingVault.get("name").getAsString();
            nameEmpty = (name == null || name.trim().isEmpty());
        }

        // Removing the last vault also removes the "vaults" key, which makes the writer delete the
        // player's file instead of writing an empty document.
        if (inventoryEmpty && iconDefault && nameEmpty) {
            vaults.remove(key);
            if (vaults.size() == 0) {
                playerData.remove("vaults");
            }
        } else {
            // For example, vault 2 holding items with a chest icon keeps "inventory", drops "icon"
            // and gets an empty "name" if it had none.
            JsonObject vaultData = getOrCreateVaultData(vaults, vaultNumber);

            if (!inventoryEmpty) {
                vaultData.addProperty("inventory", InventorySerializer.serializeInventory(inventory));
            } else {
                vaultData.remove("inventory");
            }

            if (!iconDefault) {
                vaultData.addProperty("icon", InventorySerializer.serializeItemStack(icon));
            } else {
                vaultData.remove("icon");
            }

            // An existing name is left alone; otherwise an empty one is added, so every kept entry
            // has the key.
            if (!vaultData.has("name")) {
                vaultData.addProperty("name", "");
            }
        }

        // Queued even when nothing changed.
        scheduleWrite(playerUUID, playerData);
    }

    @Override
    public CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity) {
        return CompletableFuture.supplyAsync(() -> loadVaultDataSync(playerUUID, vaultQuantity), ioExecutor);
    }

    @Override
    public Inventory[] loadVaultDataSync(UUID playerUUID, int vaultQuantity) {
        // Each slot starts as an empty 54-slot inventory titled from 1, so vault 0 is "Vault 1",
        // and slots with no stored data stay empty. A negative quantity makes the array creation
        // throw.
        Inventory[] vaults = createEmptyVaultArray(vaultQuantity);
        JsonObject playerData = getPlayerData(playerUUID);

        if (playerData == null || !playerData.has("vaults")) {
            return vaults;
        }

        JsonObject vaultsObject = playerData.getAsJsonObject("vaults");
        for (Map.Entry<String, JsonElement> entry : vaultsObject.entrySet()) {
            try {
                // A non-numeric key throws here and is logged, while numeric keys outside 0 to
                // vaultQuantity - 1 are skipped without a message.
                int idx = Integer.parseInt(entry.getKey());
                if (idx >= 0 && idx < vaultQuantity) {
                    JsonObject vaultData = entry.getValue().getAsJsonObject();
                    if (vaultData.has("inventory")) {
                        String invStr = vaultData.get("inventory").getAsString();
                        if (invStr != null && !invStr.isEmpty()) {
                            Inventory deserialized = InventorySerializer.deserializeInventory(invStr, "Vault " + (idx + 1));
                            if (deserialized != null) {
                                // Contents are copied into the prepared inventory, so the title
                                // set by createEmptyVaultArray is kept.
                                vaults[idx].setContents(deserialized.getContents());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logManager.error("Deserialize error", e.getMessage());
            }
        }
        return vaults;
    }

    @Override
    public CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> loadVaultIconSync(playerUUID, vaultNumber), ioExecutor);
    }

    @Override
    public ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber) {
        JsonObject playerData = getPlayerData(playerUUID);
        if (playerData == null || !playerData.has("vaults")) {
            // Every caller gets the same defaultIcon instance.
            return defaultIcon;
        }

        JsonObject vaults = playerData.getAsJsonObject("vaults");
        String key = String.valueOf(vaultNumber);

        if (!vaults.has(key)) {
            return defaultIcon;
        }

        JsonObject vaultData = vaults.getAsJsonObject(key);
        if (vaultData.has("icon")) {
            try {
                String iconStr = vaultData.get("icon").getAsString();
                if (iconStr != null && !iconStr.isEmpty()) {
                    ItemStack icon = InventorySerializer.deserializeItemStack(iconStr);
                    // An icon that deserializes to air counts as absent.
                    if (icon != null && icon.getType() != Material.AIR) {
                        return icon;
                    }
                }
            } catch (Exception e) {
                logManager.error("Icon deserialize error", e.getMessage());
            }
        }
        return defaultIcon;
    }

    @Override
    public CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.runAsync(() -> deleteVaultDataSync(playerUUID, vaultNumber), ioExecutor);
    }

    @Override
    public synchronized void deleteVaultDataSync(UUID playerUUID, int vaultNumber) {
        JsonObject playerData = getPlayerData(playerUUID);
        JsonObject vaults = getVaultsObject(playerData);
        String key = String.valueOf(vaultNumber);

        // Nothing is queued when the vault is absent.
        if (vaults.has(key)) {
            vaults.remove(key);
            if (vaults.size() == 0) {
                playerData.remove("vaults");
            }
            scheduleWrite(playerUUID, playerData);
        }
    }

    @Override
    public CompletableFuture<Inventory> loadSingleVaultData(UUID playerUUID, int vaultNumber) {
        // Returns null rather than an empty inventory when the vault, its inventory or a readable
        // value is missing, unlike loadVaultDataSync, which fills unused slots with empty
        // inventories.
        return CompletableFuture.supplyAsync(() -> {
            JsonObject playerData = getPlayerData(playerUUID);
            if (playerData == null || !playerData.has("vaults")) return null;

            JsonObject vaults = playerData.getAsJsonObject("vaults");
            String key = String.valueOf(vaultNumber);

            if (!vaults.has(key)) return null;

            JsonObject vaultData = vaults.getAsJsonObject(key);
            if (vaultData.has("inventory")) {
                try {
                    String invStr = vaultData.get("inventory").getAsString();
                    if (invStr == null || invStr.isEmpty()) return null;
                    // The title uses the 1-based number, as in loadVaultDataSync.
                    return InventorySerializer.deserializeInventory(invStr, "Vault " + (vaultNumber + 1));
                } catch (Exception e) {
                    logManager.error("Single vault deserialize error", e.getMessage());
                }
            }
            return null;
        }, ioExecutor);
    }

    @Override
    public CompletableFuture<Map<Integer, ItemStack>> loadAllVaultIcons(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            Map<Integer, ItemStack> icons = new HashMap<>();
            JsonObject playerData = getPlayerData(playerUUID);

            if (playerData != null && playerData.has("vaults")) {
                JsonObject vaults = playerData.getAsJsonObject("vaults");
                for (Map.Entry<String, JsonElement> entry : vaults.entrySet()) {
                    try {
                        // A non-numeric key throws here and is logged as a warning, leaving that
                        // vault out of the map.
                        int idx = Integer.parseInt(entry.getKey());
                        JsonObject vd = entry.getValue().getAsJsonObject();
                        if (vd.has("icon")) {
                            String iconStr = vd.get("icon").getAsString();
                            if (iconStr != null && !iconStr.isEmpty()) {
                                ItemStack icon = InventorySerializer.deserializeItemStack(iconStr);
                                if (icon != null && icon.getType() != Material.AIR) {
                                    icons.put(idx, icon);
                                    continue;
                                }
                            }
                        }
                        // Each numeric vault whose icon is missing, blank or air gets defaultIcon,
                        // so it still appears in the map.
                        icons.put(idx, defaultIcon);
                    } catch (Exception e) {
                        logManager.warning("Icon load error: " + e.getMessage());
                    }
                }
            }
            return icons;
        }, ioExecutor);
    }

    @Override
    public CompletableFuture<String> loadVaultName(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> loadVaultNameSync(playerUUID, vaultNumber), ioExecutor);
    }

    @Override
    public String loadVaultNameSync(UUID playerUUID, int vaultNumber) {
        JsonObject playerData = getPlayerData(playerUUID);
        if (playerData == null || !playerData.has("vaults")) return null;

        JsonObject vaults = playerData.getAsJsonObject("vaults");
        String key = String.valueOf(vaultNumber);

        if (!vaults.has(key)) return null;

        JsonObject vd = vaults.getAsJsonObject(key);
        if (vd.has("name")) {
            String name = vd.get("name").getAsString();
            // A blank name reads as null, the same as having no name.
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        }

        return null;
    }

    @Override
    public CompletableFuture<Void> saveVaultName(UUID playerUUID, int vaultNumber, String newName) {
        return CompletableFuture.runAsync(() -> saveVaultNameSync(playerUUID, vaultNumber, newName), ioExecutor);
    }

    @Override
    public synchronized void saveVaultNameSync(UUID playerUUID, int vaultNumber, String newName) {
        JsonObject playerData = getPlayerData(playerUUID);
        JsonObject vaults = getVaultsObject(playerData);
        // Creates the vault entry if it is absent, so naming a vault that holds no items still
        // keeps it on disk.
        JsonObject vaultData = getOrCreateVaultData(vaults, vaultNumber);
        // A null name is stored as "", which saveVaultDataSync treats as unnamed.
        vaultData.addProperty("name", newName != null ? newName : "");
        scheduleWrite(playerUUID, playerData);
    }

    @Override
    public int getStoredVaultCount(UUID playerUUID) {
        JsonObject playerData = getPlayerData(playerUUID);
        if (playerData == null || !playerData.has("vaults")) return 0;
        JsonObject vaults = playerData.getAsJsonObject("vaults");
        // Returns the highest numeric key plus one, not the number of keys: keys "0" and "4" give
        // 5, and no numeric key gives -1 + 1 = 0.
        int max = -1;
        for (String k : vaults.keySet()) {
            try { max = Math.max(max, Integer.parseInt(k)); } catch (NumberFormatException ignored) {}
        }
        return max + 1;
    }

    @Override
    public boolean vaultExists(UUID playerUUID, int vaultNumber) {
        JsonObject playerData = getPlayerData(playerUUID);
        if (playerData == null || !playerData.has("vaults")) return false;
        // True whenever the key is stored, even if its entry holds only an empty name.
        return playerData.getAsJsonObject("vaults").has(String.valueOf(vaultNumber));
    }

    private JsonObject loadPlayerDataFromDisk(UUID uuid) {
        File file = new File(vaultsDirectory, uuid + ".json");
        // No file means no data: null is returned, and getPlayerData turns it into an empty
        // object.
        if (!file.exists()) return null;

        try (FileReader fr = new FileReader(file, StandardCharsets.UTF_8);
             JsonReader jr = new JsonReader(fr)) {
            // Lenient parsing accepts slightly malformed JSON. Any failure, including a file whose
            // top level is not an object, is logged and fails the call, so no save treats the
            // file as empty and writes over it.
            jr.setLenient(true);
            return JsonParser.parseReader(jr).getAsJsonObject();
        } catch (Exception e) {
            logManager.error("Read error: " + e.getMessage(), e);
            throw new IllegalStateException("Unreadable vault file " + file.getName(), e);
        }
    }

    private void writePlayerDataToDisk(UUID uuid, JsonObject data) {
        File file = new File(vaultsDirectory, uuid + ".json");
        // The temp file sits next to the target, so the move stays within one folder.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");

        // A document with no vaults is not written; its file is removed instead, so a player with
        // nothing stored leaves no file behind.
        if (!data.has("vaults") || data.getAsJsonObject("vaults").size() == 0) {
            if (file.exists()) file.delete();
            return;
        }

        try {
            try (FileOutputStream fos = new FileOutputStream(tmp);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                 BufferedWriter bw = new BufferedWriter(osw)) {
                gson.toJson(data, bw);
                bw.flush();
            }

            // Moved once the streams are closed; the move replaces the target in one step and
            // throws if it can't, so the old file stays until the new one is in place.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            logManager.error("Write error: " + e.getMessage(), e);
            // Removes a partly written temp file; the old file is left as it was.
            tmp.delete();
        }
    }

    private JsonObject getVaultsObject(JsonObject data) {
        // A "vaults" value that isn't an object is replaced by an empty object.
        if (!data.has("vaults") || !data.get("vaults").isJsonObject()) {
            JsonObject v = new JsonObject();
            data.add("vaults", v);
            return v;
        }
        return data.getAsJsonObject("vaults");
    }

    private JsonObject getOrCreateVaultData(JsonObject vaults, int number) {
        String key = String.valueOf(number);
        // Likewise, a vault entry that isn't an object is replaced by an empty object.
        if (!vaults.has(key) || !vaults.get(key).isJsonObject()) {
            vaults.add(key, new JsonObject());
        }
        return vaults.getAsJsonObject(key);
    }

    private Inventory[] createEmptyVaultArray(int size) {
        Inventory[] arr = new Inventory[size];
        for (int i = 0; i < size; i++) {
            // A null holder means the inventory belongs to no block or entity.
            arr[i] = Bukkit.createInventory(null, 54, "Vault " + (i + 1));
        }
        return arr;
    }

    private boolean isInventoryEmpty(Inventory inv) {
        // A null inventory counts as empty.
        if (inv == null) return true;
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) return false;
        }
        return true;
    }

    private boolean isDefaultIcon(ItemStack icon) {
        // Null, air and a plain chest all count as the default icon.
        return icon == null || icon.getType() == Material.AIR || icon.getType() == Material.CHEST;
    }
}
