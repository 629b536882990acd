// Stand-in for the Bukkit API (no Minecraft server here): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing key becomes the text "null" in this stub, where Bukkit rejects a plugin.yml
        // that lacks name, version or main with InvalidDescriptionException.
        this.name = String.valueOf(map.get("name"));
        this.main = String.valueOf(map.get("main"));
        this.version = String.valueOf(map.get("version"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) map.get("commands");
        this.commands = new LinkedHashMap<>();
        if (declared != null) {
            declared.forEach((command, settings) -> commands.put(command, settings != null ? settings : Map.of()));
        }
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.main = main;
        this.version = version;
        this.commands = Map.of();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
