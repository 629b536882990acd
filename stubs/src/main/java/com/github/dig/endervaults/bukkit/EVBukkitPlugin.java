// Stand-in for the EnderVaults plug-in (not available here), enabled when plugins/EnderVaults/ exists: its vaults are
// the files plugins/EnderVaults/data/<uuid>/<order>.vault, in the stand-ins' item text (standin.server.ItemLines).
package com.github.dig.endervaults.bukkit;

import com.github.dig.endervaults.api.EnderVaultsPlugin;
import com.github.dig.endervaults.api.storage.DataStorage;
import com.github.dig.endervaults.bukkit.storage.FlatfileStorage;
import java.io.File;
import org.bukkit.plugin.java.JavaPlugin;

public class EVBukkitPlugin extends JavaPlugin implements EnderVaultsPlugin {
    private DataStorage storage;

    @Override
    public void onEnable() {
        storage = new FlatfileStorage(new File(getDataFolder(), "data"));
    }

    @Override
    public DataStorage getDataStorage() {
        return storage;
    }
}
