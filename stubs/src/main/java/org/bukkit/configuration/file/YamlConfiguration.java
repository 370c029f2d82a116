/* Stand-in for the Paper server API (see README.md): a configuration read and written as YAML through SnakeYAML.
 * An ItemStack is written as a map marked "==: ItemStack" (type, amount, name, lore) and read back
 * as an ItemStack. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    private static final String ITEM = "ItemStack";

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(convert(values, true));
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object root = convert(new Yaml().load(Files.readString(file.toPath())), false);
            if (root instanceof Map) config.values.putAll((Map<String, Object>) root);
        } catch (IOException e) {
            // A missing or unreadable file throws here, unlike Bukkit, whose loadConfiguration
            // catches the failure, logs it unless the file is missing, and returns an empty
            // configuration.
            throw new UncheckedIOException(e);
        }
        return config;
    }

    /** Turns ItemStacks into marked maps (toYaml) or marked maps back into ItemStacks, at any depth. */
    @SuppressWarnings("unchecked")
    private static Object convert(Object value, boolean toYaml) {
        if (toYaml && value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", ITEM);
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) map.put("name", meta.getDisplayName());
            if (meta.getLore() != null) map.put("lore", meta.getLore());
            return map;
        }
        if (!toYaml && value instanceof Map<?, ?> map && ITEM.equals(map.get("=="))) {
            ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName((String) map.get("name"));
            meta.setLore((List<String>) map.get("lore"));
            item.setItemMeta(meta);
            return item;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), convert(v, toYaml)));
            return copy;
        }
        if (value instanceof List<?> list) return list.stream().map(v -> convert(v, toYaml)).toList();
        return value;
    }
}
