// Stand-in for the EnderVaults plug-in (not available here): its API's plug-in type.
package com.github.dig.endervaults.api;

import com.github.dig.endervaults.api.storage.DataStorage;

public interface EnderVaultsPlugin {
    DataStorage getDataStorage();
}
