// Stand-in for the Bukkit API (no Minecraft server here): a section backed by nested maps, read and written by dotted path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected Map<String, Object> map;

    public MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parentOf(String path, boolean create) {
        Map<String, Object> current = map;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = current.get(keys[i]);
            if (!(next instanceof Map)) {
                if (!create) {
                    return null;
                }
                next = new LinkedHashMap<String, Object>();
                current.put(keys[i], next);
            }
            current = (Map<String, Object>) next;
        }
        return current;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * Bukkit returns the section itself for an empty path. Here the empty path is looked up as a
     * key and usually gives null.
     */
    public Object get(String path) {
        Map<String, Object> parent = parentOf(path, false);
        return parent == null ? null : parent.get(lastKey(path));
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        if (value instanceof ConfigurationSection) {
            value = ((MemorySection) value).map;
        }
        if (value == null) {
            Map<String, Object> parent = parentOf(path, false);
            if (parent != null) {
                parent.remove(lastKey(path));
            }
            return;
        }
        parentOf(path, true).put(lastKey(path), value instanceof Map ? normalize((Map<Object, Object>) value) : value);
    }

    /** Keys become strings (YAML may read "0:" as a number), nested maps too. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> normalize(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map ? normalize((Map<Object, Object>) value) : value));
        return result;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /**
     * Bukkit's getString gives the toString of any value that is present; this stub gives the
     * default for a nested section.
     */
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof Map) ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * Bukkit's list keeps only strings, characters, booleans and numbers; this stub converts every
     * non-null element, maps included, to its string form.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                if (element != null) {
                    result.add(element.toString());
                }
            }
        }
        return result;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new MemorySection((Map<String, Object>) value) : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(map, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> section, String prefix, boolean deep, Set<String> keys) {
        section.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof Map) {
                collectKeys((Map<String, Object>) value, prefix + key + ".", true, keys);
            }
        });
    }
}
