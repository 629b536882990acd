// Stand-in for the EnderVaults plug-in (not available here): its vault storage.
package com.github.dig.endervaults.api.storage;

import java.util.List;
import java.util.UUID;

public interface DataStorage {
    List<UUID> listPlayers();

    List<Object> load(UUID player);
}
