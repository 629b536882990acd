// Stand-in for the runtime library loader's plug-in base class: the real one downloads the plug-in's libraries
// before enabling it; here they are already on the server's class path, so it is a plain JavaPlugin.
package revxrsal.zapper;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class ZapperJavaPlugin extends JavaPlugin {
}
