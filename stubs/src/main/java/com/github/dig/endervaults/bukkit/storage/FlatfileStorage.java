// Stand-in for the EnderVaults plug-in (not available here): vaults in data/<uuid>/<order>.vault files.
package com.github.dig.endervaults.bukkit.storage;

import com.github.dig.endervaults.api.storage.DataStorage;
import com.github.dig.endervaults.bukkit.vault.BukkitVault;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class FlatfileStorage implements DataStorage {
    private final File folder;

    public FlatfileStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public List<UUID> listPlayers() {
        List<UUID> players = new ArrayList<>();
        File[] playerFolders = folder.listFiles(File::isDirectory);
        if (playerFolders != null) {
            for (File playerFolder : playerFolders) {
                players.add(UUID.fromString(playerFolder.getName()));
            }
        }
        return players;
    }

    /** Each vault's items are read when it is asked for its inventory. */
    @Override
    public List<Object> load(UUID player) {
        List<Object> vaults = new ArrayList<>();
        File[] files = new File(folder, player.toString()).listFiles((dir, name) -> name.endsWith(".vault"));
        if (files == null) {
            return vaults;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                int order = Integer.parseInt(file.getName().substring(0, file.getName().length() - ".vault".length()));
                vaults.add(new BukkitVault(order, Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return vaults;
    }
}
