// Stand-in for the AxVaults plug-in (not available here): its database.
package com.artillexstudios.axvaults.database;

public interface Database {
    void close();
}
