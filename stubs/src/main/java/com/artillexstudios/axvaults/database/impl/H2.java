// Stand-in for the AxVaults plug-in (not available here): its database on an H2 file, the connection in "conn".
package com.artillexstudios.axvaults.database.impl;

import com.artillexstudios.axvaults.database.Database;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class H2 implements Database {
    private final Connection conn;

    public H2(File file) {
        try {
            conn = DriverManager.getConnection("jdbc:h2:" + file.getAbsolutePath());
            try (Statement statement = conn.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS axvaults_data (id INT NOT NULL, uuid VARCHAR(36) NOT NULL, storage BLOB)");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not open the AxVaults database", e);
        }
    }

    @Override
    public void close() {
        try {
            conn.close();
        } catch (SQLException ignored) {
        }
    }
}
