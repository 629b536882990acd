/*
 * Copies vault contents out of the AxVaults plugin's database into this plugin's storage without
 * compiling against AxVaults, reaching its classes, static getDatabase, the connection and
 * prepareStatement by name through reflection and method handles. runImport waits for every online
 * player's inventory to close, gets a JDBC connection from getConnection, reads every row of
 * axvaults_data, turns each row's storage column into items with deserializeItems and passes them
 * to the inherited save. getConnection records in borrowedConnection whether that connection must
 * be closed, and the query's finally block reads the flag. Afterwards the distinct player count is
 * stored and caches are cleared and reloaded.
 */
package com.zentelio.lite.cocovaults4.importers;

import com.zentelio.lite.cocovaults4.Main;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;

public class AxVaultsImporter extends BaseImporter {

    // Set when the connection was borrowed from a data source, which gets it back after the query.
    private boolean borrowedConnection;

    public AxVaultsImporter(Main plugin) {
        super(plugin);
    }

    @Override
    public boolean isAvailable() {
        // Both checks are needed: the plugin must be loaded, and the two classes runImport looks
        // up by name must resolve from this class's loader.
        Plugin axVaultsPlugin = Bukkit.getPluginManager().getPlugin("AxVaults");
        if (axVaultsPlugin == null) return false;

        try {
            Class.forName("com.artillexstudios.axvaults.AxVaults");
            Class.forName("com.artillexstudios.axvaults.database.Database");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void runImport() throws Exception {
        Plugin axVaultsPlugin = Bukkit.getPluginManager().getPlugin("AxVaults");
        if (axVaultsPlugin == null) {
            throw new Exception("AxVaults plugin not found");
        }

        logManager.info("Starting AxVaults data import...");


        // join blocks until the scheduled main-thread task finishes, so runImport must be called
        // off the main server thread, or the task it waits for could never run.
        closeAllVaults().join();


        Class<?> axVaultsClass = Class.forName("com.artillexstudios.axvaults.AxVaults");
        Class<?> databaseClass = Class.forName("com.artillexstudios.axvaults.database.Database");

        // publicLookup reaches only public members of public classes, so getDatabase must be
        // public, static, take no arguments and return the Database type.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        MethodHandle getDatabaseMethod = lookup.findStatic(
                axVaultsClass,
                "getDatabase",
                MethodType.methodType(databaseClass)
        );

        Object axVaultsDatabase;
        try {
            axVaultsDatabase = getDatabaseMethod.invoke();
        } catch (Throwable e) {
            throw new Exception("Failed to get AxVaults database", e);
        }


        Object connection = getConnection(axVaultsDatabase);
        // prepareStatement is looked up on the runtime class of whatever object getConnection
        // returned, which is why the statement is created through a handle rather than a cast to a
        // JDBC interface.
        MethodHandle prepareStatementMethod = lookup.findVirtual(
                connection.getClass(),
                "prepareStatement",
                MethodType.methodType(PreparedStatement.class, String.class)
        );

        // Holds UUID strings so each player counts once however many vault rows they have; a
        // player counts as soon as the UUID parses, even if every vault of theirs later fails.
        Set<String> uniquePlayers = new HashSet<>();

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = (PreparedStatement) prepareStatementMethod.invoke(
                    connection,
                    "SELECT * FROM axvaults_data ORDER BY uuid ASC"
            );

            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                int vaultId = resultSet.getInt("id");
                String uuidStr = resultSet.getString("uuid");

                UUID playerUUID;
                try {
                    playerUUID = UUID.fromString(uuidStr);
                } catch (IllegalArgumentException e) {
                    logManager.warning("Skipping invalid UUID: " + uuidStr);
                    continue;
                }

                uniquePlayers.add(uuidStr);

                logManager.info("Processing vault " + vaultId + " for player " + playerUUID);

                // Null means deserialization failed, already logged inside deserializeItems.
                ItemStack[] items = deserializeItems(resultSet);
                if (items != null) {
                    // AxVaults ids are 1-based. save takes a 0-based index and adds 1 back, so
                    // vault 1 stays vault 1. An id of 0 or less is rejected inside save.
                    // save catches its own failures and counts them in failedDeserializations, so
                    // only a written vault is counted as converted.
                    if (!save(playerUUID, vaultId - 1, items)) continue;
                    convertedVaults++;
                    logManager.info("✓ Successfully imported vault " + vaultId + " for player " + playerUUID);
                } else {
                    failedDeserializations++;
                    logManager.warning("✗ Failed to deserialize vault " + vaultId + " for player " + playerUUID);
                }
            }
        } catch (Throwable e) {
            // Catches Throwable because the handle invoke declares it; any failure, including one
            // from a single row, aborts the whole import, and vaults saved before it stay written.
            throw new Exception("Error during database query", e);
        } finally {
            if (resultSet != null) {
                try { resultSet.close(); } catch (Exception e) { /* ignore */ }
            }
            if (statement != null) {
                try { statement.close(); } catch (Exception e) { /* ignore */ }
            }
            // Only a connection obtained from the data source is closed here; one read from the
            // conn field is left open.
            if (borrowedConnection) {
                try { ((AutoCloseable) connection).close(); } catch (Exception e) { /* ignore */ }
            }
        }

        // Assigned outright after the loop, replacing any earlier value.
        convertedPlayers = uniquePlayers.size();
        logManager.info("Processed " + convertedVaults + " vaults for " + convertedPlayers + " players");

        // Reached only when the query finished without throwing, since an exception above skips
        // it.
        invalidateCachesAndReload();
    }

    @Override
    public String getPluginName() {
        return "AxVaults";
    }

    private Object getConnection(Object database) throws Exception {
        try {
            // Tries a direct "conn" field first, then a "dataSource" whose getConnection opens a
            // connection, which runImport closes after the query.
            borrowedConnection = false;
            // getDeclaredField searches only the database object's own runtime class, not its
            // superclasses, so a field declared in a parent class counts as missing.
            Field connField = database.getClass().getDeclaredField("conn");
            connField.setAccessible(true);
            return connField.get(database);
        } catch (NoSuchFieldException e) {
            try {
                Field dataSourceField = database.getClass().getDeclaredField("dataSource");
                dataSourceField.setAccessible(true);
                Object dataSource = dataSourceField.get(database);
                borrowedConnection = true;
                // The method is looked up among those declared on the data source's own runtime
                // class and called with no arguments; the flag is already true by the time the
                // connection exists.
                return dataSource.getClass().getDeclaredMethod("getConnection").invoke(dataSource);
            } catch (Exception ex) {
                throw new Exception("Could not get database connection from AxVaults", ex);
            }
        }
    }

    private ItemStack[] deserializeItems(ResultSet rs) {
        try {
            try {
                Class<?> serializerClass = Class.forName("com.artillexstudios.axvaults.libs.axapi.serializers.impl.ItemArraySerializer");
                // A new serializer instance and handle are built for every row.
                Object serializer = serializerClass.getConstructor().newInstance();

                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                MethodHandle deserializeMethod = lookup.findVirtual(
                        serializerClass,
                        "deserialize",
                        MethodType.methodType(ItemStack[].class, byte[].class)
                );

                // Reads the row the caller's cursor is on, so this must run inside the result-set
                // loop before next is called again.
                byte[] data = rs.getBytes("storage");
                try {
                    return (ItemStack[]) deserializeMethod.invoke(serializer, data);
                } catch (Throwable e) {
                    throw new Exception("Deserialization failed", e);
                }
            } catch (ClassNotFoundException e) {
                // Sin el serializador de AxVaults, leer con la serialización de Bukkit
                try {
                    // Reached only when the AxVaults serializer class is absent; the same column
                    // is read as a Bukkit object stream, and a value that is not an ItemStack
                    // array fails the cast and lands in the catch below.
                    BukkitObjectInputStream inputStream = new BukkitObjectInputStream(rs.getBinaryStream("storage"));
                    try {
                        return (ItemStack[]) inputStream.readObject();
                    } finally {
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    throw new Exception("Fallback deserialization failed", ex);
                }
            }
        } catch (Exception e) {
            // Every failure, including a missing deserialize method or an exception wrapped above,
            // ends here as null, which runImport counts in failedDeserializations.
            logManager.error("Deserialization failed: " + e.getMessage());
            return null;
        }
    }
}
