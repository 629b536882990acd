// Stand-in for the AxVaults plug-in (not available here), enabled when plugins/AxVaults/ exists: its database is an
// H2 file plugins/AxVaults/data.mv.db with the table axvaults_data (id, uuid, storage), storage holding the
// stand-ins' item text (standin.server.ItemLines) as bytes.
package com.artillexstudios.axvaults;

import com.artillexstudios.axvaults.database.Database;
import com.artillexstudios.axvaults.database.impl.H2;
import java.io.File;
import org.bukkit.plugin.java.JavaPlugin;

public class AxVaults extends JavaPlugin {
    private static Database database;

    public static Database getDatabase() {
        return database;
    }

    @Override
    public void onEnable() {
        database = new H2(new File(getDataFolder(), "data"));
    }

    @Override
    public void onDisable() {
        database.close();
    }
}
