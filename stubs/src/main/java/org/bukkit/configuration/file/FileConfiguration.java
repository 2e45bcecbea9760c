// Part of the Paper server stand-in.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class FileConfiguration extends ConfigurationSection {

    public FileConfiguration(Map<Object, Object> values) {
        super(values);
    }

    /** A new empty section under a top-level key. */
    public ConfigurationSection createSection(String path) {
        Map<Object, Object> section = new LinkedHashMap<>();
        values.put(path, section);
        return new ConfigurationSection(section);
    }
}
