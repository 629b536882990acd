// Stand-in for the NBT-API library (no registry here serves it): compound tags written as SNBT text
// ({key:value,...}; ints plain, bytes with a "b", strings quoted, lists in brackets), and items turned into tags:
// {id:"minecraft:diamond",Count:5b,tag:{display:{Name:"..",Lore:[".."]},Unbreakable:1b,HideFlags:..,Damage:..}}.
package com.zentelio.shaded.nbtapi;

import com.zentelio.shaded.nbtapi.iface.ReadWriteNBT;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class NBT {
    private NBT() {
    }

    public static ReadWriteNBT createNBTObject() {
        return new Compound();
    }

    public static ReadWriteNBT parseNBT(String text) {
        Parser parser = new Parser(text);
        Compound compound = parser.compound();
        parser.skipSpaces();
        if (parser.pos != text.length()) {
            throw new IllegalArgumentException("Trailing data at " + parser.pos + " in NBT text");
        }
        return compound;
    }

    /**
     * Writes only the id, the count and the name, lore, unbreakable, hide-flag and damage fields
     * of the meta. The library instead takes the whole item as the server saves it, so any other
     * item data, such as enchantments or attributes, is lost in this stub.
     */
    public static ReadWriteNBT itemStackToNBT(ItemStack item) {
        Compound nbt = new Compound();
        nbt.values.put("id", "minecraft:" + item.getType().name().toLowerCase());
        nbt.values.put("Count", (byte) item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null) {
            Compound tag = new Compound();
            if (meta.hasDisplayName() || meta.hasLore()) {
                Compound display = new Compound();
                if (meta.hasDisplayName()) {
                    display.values.put("Name", meta.getDisplayName());
                }
                if (meta.hasLore()) {
                    display.values.put("Lore", new ArrayList<>(meta.getLore()));
                }
                tag.values.put("display", display);
            }
            if (meta.isUnbreakable()) {
                tag.values.put("Unbreakable", (byte) 1);
            }
            int hideFlags = 0;
            for (ItemFlag flag : meta.getItemFlags()) {
                hideFlags |= 1 << flag.ordinal();
            }
            if (hideFlags != 0) {
                tag.values.put("HideFlags", hideFlags);
            }
            if (meta instanceof Damageable && ((Damageable) meta).hasDamage()) {
                tag.values.put("Damage", ((Damageable) meta).getDamage());
            }
            nbt.values.put("tag", tag);
        }
        return nbt;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack itemStackFromNBT(ReadWriteNBT nbt) {
        String id = nbt.getString("id");
        Material material = Material.matchMaterial(id);
        if (material == null) {
            throw new IllegalArgumentException("Unknown item id " + id);
        }
        ItemStack item = new ItemStack(material, nbt.getByte("Count"));
        ReadWriteNBT tag = nbt.getCompound("tag");
        if (tag != null) {
            ItemMeta meta = item.getItemMeta();
            ReadWriteNBT display = tag.getCompound("display");
            if (display != null) {
                meta.setDisplayName(display.getString("Name"));
                Object lore = ((Compound) display).values.get("Lore");
                if (lore instanceof List) {
                    meta.setLore((List<String>) lore);
                }
            }
            meta.setUnbreakable(tag.hasTag("Unbreakable") && tag.getByte("Unbreakable") == 1);
            int hideFlags = tag.hasTag("HideFlags") ? tag.getInteger("HideFlags") : 0;
            for (ItemFlag flag : ItemFlag.values()) {
                if ((hideFlags & (1 << flag.ordinal())) != 0) {
                    meta.addItemFlags(flag);
                }
            }
            if (tag.hasTag("Damage") && meta instanceof Damageable) {
                ((Damageable) meta).setDamage(tag.getInteger("Damage"));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private static final class Compound implements ReadWriteNBT {
        final Map<String, Object> values = new LinkedHashMap<>();

        public void setInteger(String key, Integer value) {
            values.put(key, value);
        }

        public Integer getInteger(String key) {
            Object value = values.get(key);
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }

        public String getString(String key) {
            Object value = values.get(key);
            return value instanceof String ? (String) value : "";
        }

        public Byte getByte(String key) {
            Object value = values.get(key);
            return value instanceof Number ? ((Number) value).byteValue() : 0;
        }

        public ReadWriteNBT getCompound(String key) {
            Object value = values.get(key);
            return value instanceof Compound ? (Compound) value : null;
        }

        public ReadWriteNBT getOrCreateCompound(String key) {
            return (Compound) values.computeIfAbsent(key, k -> new Compound());
        }

        public void mergeCompound(ReadWriteNBT other) {
            ((Compound) other).values.forEach((key, value) -> {
                Object mine = values.get(key);
                if (mine instanceof Compound && value instanceof Compound) {
                    ((Compound) mine).mergeCompound((Compound) value);
                } else {
                    values.put(key, value instanceof Compound ? copy((Compound) value) : value);
                }
            });
        }

        private static Compound copy(Compound source) {
            Compound result = new Compound();
            result.mergeCompound(source);
            return result;
        }

        public boolean hasTag(String key) {
            return values.containsKey(key);
        }

        public Set<String> getKeys() {
            return new LinkedHashSet<>(values.keySet());
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder("{");
            values.forEach((key, value) -> {
                if (text.length() > 1) {
                    text.append(',');
                }
                text.append(key).append(':');
                write(value, text);
            });
            return text.append('}').toString();
        }

        private static void write(Object value, StringBuilder text) {
            if (value instanceof Byte) {
                text.append(value).append('b');
            } else if (value instanceof Number || value instanceof Compound) {
                text.append(value);
            } else if (value instanceof List) {
                text.append('[');
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        text.append(',');
                    }
                    write(list.get(i), text);
                }
                text.append(']');
            } else {
                text.append('"').append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
    }

    private static final class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        void expect(char c) {
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos + " in NBT text");
            }
            pos++;
        }

        boolean next(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        Compound compound() {
            Compound compound = new Compound();
            expect('{');
            if (next('}')) {
                return compound;
            }
            do {
                skipSpaces();
                int start = pos;
                // A key runs up to the next colon exactly as written, so a quoted key keeps its
                // quotes, where the library's SNBT parser strips them.
                while (pos < text.length() && text.charAt(pos) != ':') {
                    pos++;
                }
                String key = text.substring(start, pos).trim();
                expect(':');
                compound.values.put(key, value());
            } while (next(','));
            expect('}');
            return compound;
        }

        Object value() {
            skipSpaces();
            char c = pos < text.length() ? text.charAt(pos) : 0;
            if (c == '{') {
                return compound();
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                if (next(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (next(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                pos++;
                StringBuilder value = new StringBuilder();
                while (pos < text.length() && text.charAt(pos) != '"') {
                    if (text.charAt(pos) == '\\') {
                        pos++;
                    }
                    value.append(text.charAt(pos++));
                }
                expect('"');
                return value.toString();
            }
            // Numbers come back only as ints, or as bytes when they end in b. Other SNBT numbers
            // that the library's parser accepts, such as 5L or 1.5d, end in an exception here.
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '-')) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.endsWith("b")) {
                return Byte.parseByte(number.substring(0, number.length() - 1));
            }
            return Integer.parseInt(number);
        }
    }
}
