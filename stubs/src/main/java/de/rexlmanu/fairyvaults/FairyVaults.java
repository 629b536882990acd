// Stand-in for the FairyVaults plug-in (not available here), enabled when plugins/FairyVaults/ exists: its
// database is an H2 file plugins/FairyVaults/data.mv.db, reached through ORMLite, with the tables
// vault_users (id, player_id) and vaults (id, user_id, items), items holding the stand-ins' item text as bytes.
package de.rexlmanu.fairyvaults;

import de.rexlmanu.fairyvaults.database.DatabaseManager;
import java.io.File;
import org.bukkit.plugin.java.JavaPlugin;

public class FairyVaults extends JavaPlugin {
    private DatabaseManager databaseManager;

    public DatabaseManager databaseManager() {
        return databaseManager;
    }

    @Override
    public void onEnable() {
        databaseManager = new DatabaseManager(new File(getDataFolder(), "data"));
    }

    @Override
    public void onDisable() {
        databaseManager.close();
    }
}
