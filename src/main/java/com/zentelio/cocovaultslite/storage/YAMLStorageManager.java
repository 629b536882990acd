/*
 * Stores each player's vaults in one YAML file named by the player's UUID under a "vaults" folder,
 * each vault under "vaults.<number>" with serialized inventory, icon and name strings. Every
 * public operation runs inside a per-player ReentrantReadWriteLock through withReadLock or
 * withWriteLock. The async variants take the same lock around the sync variant, which works
 * because the lock is reentrant. Reads go through loadPlayerData, which serves a parsed
 * configuration from a 30-second cache or parses the file. Writes parse fresh, save through a temp
 * file and an atomic move, and then refresh the cache. deleteVaultDataSync copies the file into a
 * "backups" folder first, and a file that fails to parse is overwritten from its newest backup.
 */
package com.zentelio.cocovaultslite.storage;

import com.zentelio.cocovaultslite.Main;
import com.zentelio.cocovaultslite.config.ConfigLoader;
import com.zentelio.cocovaultslite.internal.LogManager;
import com.zentelio.cocovaultslite.util.InventorySerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * YAML-backed storage manager with one file per player, per-player read/write locks,
 * a short-lived read cache and backups before deletions.
 */
public class YAMLStorageManager implements StorageManager {

    /* ---------- Core Constants ---------- */
    private final File vaultsDir;
    /**
     * Holds copies named "<uuid>_backup_<millis>.yml"; cleanupOldBackups and restoreFromBackup
     * find a player's copies by the UUID prefix of the name.
     */
    private final File backupsDir;
    /**
     * Number of backups kept per player; with seven matching files, cleanupOldBackups deletes the
     * two with the oldest modification times.
     */
    private static final int MAX_BACKUP_FILES = 5;

    /* ---------- References ---------- */
    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;

    /* ---------- Resource Management ---------- */
    private final ConcurrentHashMap<UUID, ReentrantReadWriteLock> fileLocks = new ConcurrentHashMap<>();
    /**
     * Parsed configurations keyed by player UUID. Writers always parse the file anew, so a later
     * write never mutates an instance readers already hold; it replaces the entry after saving.
     */
    private final ConcurrentHashMap<UUID, FileConfiguration> readCache = new ConcurrentHashMap<>();
    /**
     * Time each readCache entry was stored; loadPlayerData reuses the entry only while its age is
     * under CACHE_TTL_MS.
     */
    private final ConcurrentHashMap<UUID, Long> cacheTimes = new ConcurrentHashMap<>();

    /* ---------- Default Values ---------- */
    private final ItemStack defaultIcon;
    private static final long CACHE_TTL_MS = 30000; // 30 seconds

    /* ----------- functional interfaces ---------- */
    @FunctionalInterface
    private interface SupplierWithException<T> {
        /**
         * Lets read bodies throw checked exceptions, such as the IllegalStateException from
         * loadPlayerData; withReadLock turns any of them into a logged null result.
         */
        T get() throws Exception;
    }

    @FunctionalInterface
    private interface RunnableWithException {
        /**
         * Lets write bodies throw the IOException from atomicSave or file deletion; withWriteLock
         * logs it and returns normally.
         */
        void run() throws Exception;
    }

    public YAMLStorageManager(Main main, ConfigLoader configLoader) {
        this.main = main;
        this.configLoader = configLoader;
        // Assigned before the directories are created because ensureDir reports failures through
        // it.
        this.logManager = main.logManager;
        // One shared instance is returned by the icon loaders whenever no stored icon can be read.
        this.defaultIcon = new ItemStack(Material.CHEST);

        // Initialize directories
        this.vaultsDir = ensureDir(new File(main.getDataFolder(), "vaults"));
        this.backupsDir = ensureDir(new File(main.getDataFolder(), "backups"));
    }

    /* ----------- directory management ---------- */

    private File ensureDir(File dir) {
        // A failed creation is only logged; the File is still returned, so later reads and writes
        // in it fail and are logged by the lock wrappers.
        if (!dir.exists() && !dir.mkdirs()) {
            logManager.error("Initialization Error",
                    "Failed to create directory: " + dir.getAbsolutePath());
        }
        return dir;
    }

    private ReentrantReadWriteLock getLock(UUID playerUUID) {
        // computeIfAbsent yields exactly one lock per UUID even when threads race; entries stay in
        // the map for the life of the manager.
        return fileLocks.computeIfAbsent(playerUUID, k -> new ReentrantReadWriteLock());
    }

    /* ----------- async operations ---------- */

    @Override
    public CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber,
                                                 Inventory inventory, ItemStack icon) {
        // The write lock is taken here and again inside saveVaultDataSync; reentrancy lets the
        // same pool thread acquire it twice. Because failures are logged inside, the future
        // completes normally even when the save failed.
        return CompletableFuture.runAsync(() ->
                withWriteLock(playerUUID, () ->
                        saveVaultDataSync(playerUUID, vaultNumber, inventory, icon)));
    }

    @Override
    public void saveVaultDataSync(UUID playerUUID, int vaultNumber,
                                  Inventory inventory, ItemStack icon) {
        withWriteLock(playerUUID, () -> {
            File file = getPlayerFile(playerUUID);
            // forWrite true skips the cache, so the configuration edited here is a new object
            // rather than one a reader may be iterating.
            FileConfiguration cfg = loadPlayerData(file, true);

            String base = "vaults." + vaultNumber;
            String invData = InventorySerializer.serializeInventory(inventory);
            String iconData = InventorySerializer.serializeItemStack(icon);

            // The inventory counts as empty only when the serializer returns an empty string.
            boolean inventoryEmpty = invData.isEmpty();
            // Null, air and chest icons all count as default, matching the chest returned by
            // defaultIcon.
            boolean iconDefault = icon == null || icon.getType() == Material.AIR ||
                    icon.getType() == Material.CHEST;
            // A missing name key and a stored "" both count as no name.
            boolean nameEmpty = !cfg.contains(base + ".name") ||
                    cfg.getString(base + ".name", "").isEmpty();

            // Example: vault 3 saved with no items, a chest icon and no name has its section
            // removed; the file is then deleted if no vault is left, otherwise rewritten. So an
            // unused vault leaves no entry behind.
            if (inventoryEmpty && iconDefault && nameEmpty) {
                cfg.set(base, null);
                cleanupIfEmpty(cfg, file);
            } else {
                cfg.set(base + ".inventory", invData);
                cfg.set(base + ".icon", iconData);
                // The name key is only created when missing, so a name set through
                // saveVaultNameSync survives later content saves.
                if (!cfg.contains(base + ".name")) {
                    cfg.set(base + ".name", "");
                }
                // The cache is updated only after the save succeeds, so an IOException leaves the
                // cache without the unsaved data.
                atomicSave(file, cfg);
                updateCache(playerUUID, cfg);
            }
        });
    }

    @Override
    public CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity) {
        return CompletableFuture.supplyAsync(() ->
                withReadLock(playerUUID, () ->
                        loadVaultDataSync(playerUUID, vaultQuantity)));
    }

    @Override
    public Inventory[] loadVaultDataSync(UUID playerUUID, int vaultQuantity) {
        return withReadLock(playerUUID, () -> {
            // Every slot starts as an empty 54-slot inventory, so vaults with no stored data come
            // back empty rather than null.
            Inventory[] vaults = createEmptyVaults(vaultQuantity);
            File file = getPlayerFile(playerUUID);
            if (!file.exists()) return vaults;

            FileConfiguration cfg = loadPlayerData(file, false);
            for (int i = 0; i < vaultQuantity; i++) {
                // Vault numbers in the file are zero-based while titles count from one, so index 0
                // becomes "Vault 1".
                String path = "vaults." + i + ".inventory";
                if (cfg.contains(path)) {
                    String data = cfg.getString(path);
                    if (data != null && !data.isEmpty()) {
                        try {
                            Inventory des = InventorySerializer.deserializeInventory(
                                    data, "Vault " + (i + 1));
                            // Only the contents are copied, keeping the prefilled inventory's size
                            // and title.
                            vaults[i].setContents(des.getContents());
                        } catch (Exception e) {
                            // A vault that fails to decode is logged and stays empty while the
                            // rest still load.
                            logManager.warning("Deserialize Error: " + e.getMessage());
                        }
                    }
                }
            }
            return vaults;
        });
    }

    @Override
    public CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() ->
                withReadLock(playerUUID, () ->
                        loadVaultIconSync(playerUUID, vaultNumber)));
    }

    @Override
    public ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber) {
        return withReadLock(playerUUID, () -> {
            File file = getPlayerFile(playerUUID);
            if (!file.exists()) return defaultIcon;
            FileConfiguration cfg = loadPlayerData(file, false);
            String path = "vaults." + vaultNumber + ".icon";
            // A present key whose value cannot be decoded falls through to the default icon after
            // logging.
            if (cfg.contains(path)) {
                try {
                    return InventorySerializer.deserializeItemStack(cfg.getString(path));
                } catch (Exception e) {
                    logManager.warning("Icon Deserialize Error: " + e.getMessage());
                }
            }
            return defaultIcon;
        });
    }

    @Override
    public CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.runAsync(() ->
                withWriteLock(playerUUID, () ->
                        deleteVaultDataSync(playerUUID, vaultNumber)));
    }

    @Override
    public void deleteVaultDataSync(UUID playerUUID, int vaultNumber) {
        withWriteLock(playerUUID, () -> {
            File file = getPlayerFile(playerUUID);
            if (!file.exists()) return;
            // The backup is taken before any change and even when the requested vault is absent,
            // so every call can add a backup file.
            createPlayerBackup(file, playerUUID);

            FileConfiguration cfg = loadPlayerData(file, true);
            String path = "vaults." + vaultNumber;
            if (cfg.contains(path)) {
                cfg.set(path, null);
                // Deletes the whole file when this was the last vault, otherwise saves the
                // remaining vaults.
                cleanupIfEmpty(cfg, file);
            }
        });
    }

    @Override
    public CompletableFuture<Inventory> loadSingleVaultData(UUID playerUUID, int vaultNumber) {
        // Unlike loadVaultDataSync, a missing file, missing key, blank data or decode failure all
        // give null instead of an empty inventory.
        return CompletableFuture.supplyAsync(() ->
                withReadLock(playerUUID, () -> {
                    File file = getPlayerFile(playerUUID);
                    if (!file.exists()) return null;
                    FileConfiguration cfg = loadPlayerData(file, false);
                    String path = "vaults." + vaultNumber + ".inventory";
                    if (cfg.contains(path)) {
                        String data = cfg.getString(path);
                        if (data != null && !data.isEmpty()) {
                            try {
                                return InventorySerializer.deserializeInventory(
                                        data, "Vault " + (vaultNumber + 1));
                            } catch (Exception e) {
                                logManager.warning("Single Load Error: " + e.getMessage());
                            }
                        }
                    }
                    return null;
                }));
    }

    @Override
    public CompletableFuture<Map<Integer, ItemStack>> loadAllVaultIcons(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() ->
                withReadLock(playerUUID, () -> {
                    Map<Integer, ItemStack> icons = new HashMap<>();
                    File file = getPlayerFile(playerUUID);
                    if (!file.exists()) return icons;
                    FileConfiguration cfg = loadPlayerData(file, false);
                    ConfigurationSection vaultsSec =
                            cfg.getConfigurationSection("vaults");
                    if (vaultsSec != null) {
                        // getKeys(false) returns only the direct children, the vault numbers, not
                        // their inventory, icon and name entries.
                        for (String key : vaultsSec.getKeys(false)) {
                            try {
                                int idx = Integer.parseInt(key);
                                String data =
                                        vaultsSec.getString(key + ".icon");
                                if (data != null && !data.isEmpty()) {
                                    // Only vaults with a non-blank stored icon appear in the map;
                                    // callers must fall back themselves for the others.
                                    icons.put(idx,
                                            InventorySerializer.deserializeItemStack(data));
                                }
                            } catch (NumberFormatException e) {
                                logManager.warning("Invalid Vault Number: " + key);
                            } catch (Exception e) {
                                // One unreadable icon is skipped; the others are still returned.
                                logManager.warning("Icon Load Error: " + e.getMessage());
                            }
                        }
                    }
                    return icons;
                }));
    }

    @Override
    public CompletableFuture<String> loadVaultName(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() ->
                withReadLock(playerUUID, () ->
                        loadVaultNameSync(playerUUID, vaultNumber)));
    }

    @Override
    public String loadVaultNameSync(UUID playerUUID, int vaultNumber) {
        return withReadLock(playerUUID, () -> {
            File file = getPlayerFile(playerUUID);
            if (!file.exists()) return null;
            FileConfiguration cfg = loadPlayerData(file, false);
            String path = "vaults." + vaultNumber + ".name";
            if (cfg.contains(path)) {
                // Trimming means a name made only of spaces reads back as null, the same as no
                // name.
                String name = cfg.getString(path, "").trim();
                return name.isEmpty() ? null : name;
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> saveVaultName(UUID playerUUID, int vaultNumber, String newName) {
        return CompletableFuture.runAsync(() ->
                withWriteLock(playerUUID, () ->
                        saveVaultNameSync(playerUUID, vaultNumber, newName)));
    }

    @Override
    public void saveVaultNameSync(UUID playerUUID, int vaultNumber, String newName) {
        withWriteLock(playerUUID, () -> {
            File file = getPlayerFile(playerUUID);
            FileConfiguration cfg = loadPlayerData(file, true);
            // A null name is stored as "", which loadVaultNameSync reads as null and
            // saveVaultDataSync treats as no name.
            cfg.set("vaults." + vaultNumber + ".name",
                    newName != null ? newName : "");
            // Unlike content saves, this always writes, creating the file when it is missing, even
            // if the name is cleared.
            atomicSave(file, cfg);
            updateCache(playerUUID, cfg);
        });
    }

    @Override
    public int getStoredVaultCount(UUID playerUUID) {
        return withReadLock(playerUUID, () -> {
            File file = getPlayerFile(playerUUID);
            if (!file.exists()) return 0;
            FileConfiguration cfg = loadPlayerData(file, false);
            ConfigurationSection sec =
                    cfg.getConfigurationSection("vaults");
            if (sec == null) return 0;
            // Returns the highest numeric vault key plus one, not the number of entries: keys 0
            // and 4 give 5, and no numeric keys give -1 + 1 = 0. Non-numeric keys are skipped.
            int max = -1;
            for (String k : sec.getKeys(false)) {
                try {
                    max = Math.max(max, Integer.parseInt(k));
                } catch (NumberFormatException ignored) {
                }
            }
            return max + 1;
        });
    }

    @Override
    public boolean vaultExists(UUID playerUUID, int vaultNumber) {
        return withReadLock(playerUUID, () -> {
            File file = getPlayerFile(playerUUID);
            if (!file.exists()) return false;
            FileConfiguration cfg = loadPlayerData(file, false);
            // Tests the whole vault section, so a vault holding only a name still exists.
            return cfg.contains("vaults." + vaultNumber);
        });
    }

    /* ---------- helpers ---------- */

    private Inventory[] createEmptyVaults(int size) {
        Inventory[] arr = new Inventory[size];
        for (int i = 0; i < size; i++) {
            // 54 slots make six rows; the null holder ties the inventory to no block or entity.
            arr[i] = Bukkit.createInventory(null, 54, "Vault " + (i + 1));
        }
        return arr;
    }

    private File getPlayerFile(UUID uuid) {
        // The UUID string becomes the file name, which fileCacheKey reverses to recover the cache
        // key.
        return new File(vaultsDir, uuid + ".yml");
    }

    private FileConfiguration loadPlayerData(File file, boolean forWrite) {
        final long now = System.currentTimeMillis();
        /* ---- cache path (read-only) ---- */
        if (!forWrite) {
            // Only the File is passed in, so the UUID is rebuilt from its name; UUID.fromString
            // accepts it because getPlayerFile built the name from a UUID.
            FileConfiguration cached = readCache.get(UUID.fromString(fileCacheKey(file)));
            Long time = cacheTimes.get(UUID.fromString(fileCacheKey(file)));
            if (cached != null && time != null && (now - time) < CACHE_TTL_MS) {
                return cached;
            }
        }

        /* lock is ensured by caller: read lock for reads, write lock for writes */
        try {
            FileConfiguration cfg = new YamlConfiguration();
            // load throws on malformed YAML, where loadConfiguration would give an empty config.
            if (file.exists()) cfg.load(file);
            // Only reads fill the cache here; writers update it after their save succeeds.
            if (!forWrite) updateCache(UUID.fromString(fileCacheKey(file)), cfg);
            return cfg;
        } catch (Exception e) {
            logManager.warning("Corrupt YAML for " + file.getName() + ". Trying backup...");
            // After copying a backup over the file this call fails, so no save writes over the
            // file; the restored data is seen on the next load.
            restoreFromBackup(file);
            // The exception reaches withReadLock or withWriteLock, which log it; reads return null
            // and writes save nothing.
            throw new IllegalStateException("Corrupt YAML for " + file.getName(), e);
        }
    }

    private void atomicSave(File target, FileConfiguration cfg) throws IOException {
        // The temp file sits next to the target, on the same file system, where ATOMIC_MOVE can
        // replace the target in one step so readers never see a half-written file.
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        try {
            // The text is written through the locked stream itself, and moved once that stream
            // and its lock are closed.
            try (FileOutputStream fos = new FileOutputStream(tmp);
                 FileChannel ch = fos.getChannel();
                 FileLock lock = ch.lock()) {
                fos.write(cfg.saveToString().getBytes(StandardCharsets.UTF_8));
            }
            // After a successful move the temp file no longer exists and the finally block does
            // nothing; after a failure it removes the partial temp file.
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(tmp.toPath()); }
    }

    private void cleanupIfEmpty(FileConfiguration cfg, File file) throws IOException {
        ConfigurationSection sec = cfg.getConfigurationSection("vaults");
        // The file is removed when the vaults section is missing or has no children; the cache
        // entries are dropped with it so reads do not serve the deleted data.
        if (sec == null || sec.getKeys(false).isEmpty()) {
            Files.deleteIfExists(file.toPath());
            readCache.remove(UUID.fromString(fileCacheKey(file)));
            cacheTimes.remove(UUID.fromString(fileCacheKey(file)));
        } else {
            atomicSave(file, cfg);
            updateCache(UUID.fromString(fileCacheKey(file)), cfg);
        }
    }

    private void createPlayerBackup(File file, UUID uuid) {
        if (!file.exists()) return;
        // The millisecond timestamp keeps names apart; two backups in the same millisecond share a
        // name and the second replaces the first.
        String name = uuid + "_backup_" + System.currentTimeMillis() + ".yml";
        File backup = new File(backupsDir, name);
        try {
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Pruning runs after each copy, so at most MAX_BACKUP_FILES matching files remain
            // whenever it finds more.
            cleanupOldBackups(uuid);
        } catch (IOException e) {
            logManager.warning("Backup Error: " + e.getMessage());
        }
    }

    private void cleanupOldBackups(UUID uuid) {
        File[] backups = backupsDir.listFiles((dir, name)
                -> name.startsWith(uuid.toString()) && name.endsWith(".yml"));
        if (backups == null || backups.length <= MAX_BACKUP_FILES) return;
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified));
        // After the oldest-first sort, the first length minus MAX_BACKUP_FILES entries are
        // deleted: with 8 files, indices 0 to 2.
        for (int i = 0; i < backups.length - MAX_BACKUP_FILES; i++) backups[i].delete();
    }

    private void restoreFromBackup(File file) {
        // fileCacheKey gives the UUID string, the same prefix createPlayerBackup uses for backup
        // names.
        File[] backups = backupsDir.listFiles((dir, name)
                -> name.startsWith(fileCacheKey(file)) && name.endsWith(".yml"));
        // With no backup the file is left as it is and loadPlayerData still throws.
        if (backups == null || backups.length == 0) return;
        // Sorted newest first, so the copy at index 0 is the most recently modified backup.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified).reversed());
        try {
            Files.copy(backups[0].toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            logManager.success("Restored " + file.getName() + " from backup.");
        } catch (IOException e) {
            logManager.error("Restore Error", "Failed to restore from backup: " + e.getMessage());
        }
    }

    private void updateCache(UUID uuid, FileConfiguration cfg) {
        readCache.put(uuid, cfg);
        cacheTimes.put(uuid, System.currentTimeMillis());
    }

    private String fileCacheKey(File file) {
        return file.getName().replace(".yml", "");
    }

    /**
     * Runs action under the player's read lock; any exception is logged and becomes a null result,
     * so sync read callers get null rather than an exception.
     */
    private <T> T withReadLock(UUID uuid, SupplierWithException<T> action) {
        ReentrantReadWriteLock lock = getLock(uuid);
        lock.readLock().lock();
        try {
            return action.get();
        } catch (Exception e) {
            logManager.error("Lock Error", "Read operation failed: " + e.getMessage());
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Runs action under the player's write lock; exceptions are logged and not rethrown, so
     * callers cannot tell a failed write from a successful one.
     */
    private void withWriteLock(UUID uuid, RunnableWithException action) {
        ReentrantReadWriteLock lock = getLock(uuid);
        lock.writeLock().lock();
        try {
            action.run();
        } catch (Exception e) {
            logManager.error("Lock Error", "Write operation failed: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void shutdown() {
        logManager.info("Shutting down YAML storage manager...");
        try {
            // Clear all caches
            readCache.clear();
            cacheTimes.clear();

            // Release any remaining locks
            for (Map.Entry<UUID, ReentrantReadWriteLock> entry : fileLocks.entrySet()) {
                ReentrantReadWriteLock lock = entry.getValue();
                // Only a write hold belonging to the thread calling shutdown can be released here;
                // write holds on other threads are left alone.
                if (lock.isWriteLockedByCurrentThread()) {
                    logManager.warning("Releasing write lock for " + entry.getKey());
                    lock.writeLock().unlock();
                }
                // Log any read locks held (should ideally be 0 if operations complete)
                int readLocks = lock.getReadLockCount();
                if (readLocks > 0) {
                    logManager.warning("Found " + readLocks +
                            " active read locks for " + entry.getKey());
                }
            }

            logManager.info("YAML storage manager shutdown complete");
        } catch (Exception e) {
            logManager.error("Error during YAML storage shutdown", e);
        }
    }

}
