// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
// Here one class: a YAML file read with snakeyaml into nested maps, paths separated by dots.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration implements ConfigurationSection {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values != null ? values : Map.of();
    }

    public static FileConfiguration load(File file) {
        try {
            return new FileConfiguration(new Yaml().load(Files.readString(file.toPath())));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read " + file, error);
        }
    }

    /**
     * Looks keys up as strings, so an integer YAML key such as 1 is never found here, whereas
     * Bukkit turns every key into a string.
     */
    private Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return null;
            value = map.get(part);
        }
        return value;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return values.keySet().stream().map(String::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof Map) ? String.valueOf(value) : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new FileConfiguration(map) : null;
    }
}
