/* Stand-in for the Paper server API (see README.md): values by dotted path; a nested map is a section. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // With a null value this stub stores the null, so the key stays among getKeys, unlike
            // Bukkit, where setting null removes the key.
            values.put(path, value);
            return;
        }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof Map)) values.put(path.substring(0, dot), child = new LinkedHashMap<String, Object>());
        new ConfigurationSection((Map<String, Object>) child).set(path.substring(dot + 1), value);
    }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        Object child = values.get(path.substring(0, dot));
        return child instanceof Map ? new ConfigurationSection((Map<String, Object>) child).get(path.substring(dot + 1)) : null;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean b ? b : fallback;
    }

    /** The keys of this section's own level; the plug-in asks for no deep listing. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }
}
