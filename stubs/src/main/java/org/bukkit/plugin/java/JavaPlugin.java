// Part of the Paper server stand-in.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {

    private Server server;
    private Logger logger;
    private Path config;
    private Map<String, PluginCommand> commands;
    private FileConfiguration loaded;

    /** Called by the server as it loads the plugin. */
    public final void init(Server server, String name, Path dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.logger = Logger.getLogger(name);
        this.config = dataFolder.resolve("config.yml");
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (Files.exists(config)) {
            return;
        }
        // A jar without config.yml fails here with a NullPointerException, where Bukkit throws
        // IllegalArgumentException.
        try (InputStream in = getClass().getClassLoader().getResource("config.yml").openStream()) {
            Files.createDirectories(config.getParent());
            Files.copy(in, config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (loaded == null) {
            reloadConfig();
        }
        return loaded;
    }

    /** Reads config.yml again; a missing or empty one gives an empty config. */
    @SuppressWarnings("unchecked")
    public void reloadConfig() {
        // Sets no defaults from the jar's config.yml and throws on a read error, where Bukkit's
        // reloadConfig adds those defaults and only logs errors.
        try {
            Object values = Files.exists(config) ? new Yaml().load(Files.readString(config)) : null;
            loaded = new FileConfiguration(values instanceof Map<?, ?> map ? (Map<Object, Object>) map : new LinkedHashMap<>());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
