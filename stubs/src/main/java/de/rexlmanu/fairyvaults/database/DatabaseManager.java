// Stand-in for the FairyVaults plug-in (not available here): its ORMLite connection source on an H2 file.
package de.rexlmanu.fairyvaults.database;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.jdbc.JdbcDatabaseConnection;
import com.j256.ormlite.support.DatabaseConnection;
import java.io.File;
import java.sql.Statement;

public class DatabaseManager {
    private final JdbcConnectionSource connectionSource;

    public DatabaseManager(File file) {
        try {
            connectionSource = new JdbcConnectionSource("jdbc:h2:" + file.getAbsolutePath());
            DatabaseConnection connection = connectionSource.getReadWriteConnection("vaults");
            try (Statement statement = ((JdbcDatabaseConnection) connection).getUnderlyingConnection().createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS vault_users (id INT PRIMARY KEY, player_id VARCHAR(36) NOT NULL)");
                statement.execute("CREATE TABLE IF NOT EXISTS vaults (id INT PRIMARY KEY, user_id INT NOT NULL, items BLOB)");
            } finally {
                connectionSource.releaseConnection(connection);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not open the FairyVaults database", e);
        }
    }

    public void close() {
        connectionSource.closeQuietly();
    }
}
