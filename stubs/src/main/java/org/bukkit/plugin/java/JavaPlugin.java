// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
// The server hands a plug-in its plugin.yml and data folder through init(...) and starts it with setEnabled.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private String version;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    public final void init(ConfigurationSection description, File dataFolder) {
        this.name = description.getString("name");
        this.version = description.getString("version");
        this.dataFolder = dataFolder;
        // A plain logger named after the plug-in; Bukkit's plug-in logger puts the plug-in name in
        // front of each message.
        this.logger = Logger.getLogger(name);
        ConfigurationSection section = description.getConfigurationSection("commands");
        for (String command : section != null ? section.getKeys(false) : Set.<String>of()) {
            commands.put(command, new PluginCommand(description.getString("commands." + command + ".usage", "/" + command)));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final PluginMeta getPluginMeta() {
        return () -> version;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * A missing config.yml throws here, and no defaults from the jar's config.yml are set; Bukkit
     * gives an empty configuration and fills missing keys from those defaults.
     */
    public void reloadConfig() {
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException error) {
            throw new IllegalStateException("Cannot write " + file, error);
        }
    }
}
