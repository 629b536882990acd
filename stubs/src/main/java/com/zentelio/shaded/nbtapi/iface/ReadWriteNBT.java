// Stand-in for the NBT-API library (no registry here serves it): a compound tag that can be read and written.
package com.zentelio.shaded.nbtapi.iface;

import java.util.Set;

public interface ReadWriteNBT {
    void setInteger(String key, Integer value);

    Integer getInteger(String key);

    String getString(String key);

    Byte getByte(String key);

    ReadWriteNBT getCompound(String key);

    ReadWriteNBT getOrCreateCompound(String key);

    void mergeCompound(ReadWriteNBT other);

    boolean hasTag(String key);

    Set<String> getKeys();
}
