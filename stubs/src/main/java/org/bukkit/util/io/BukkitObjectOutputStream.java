// Stand-in for the Bukkit API (no Minecraft server here): an object stream for items, which are serializable here.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Unlike Bukkit's, wraps no serializables on writing.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
