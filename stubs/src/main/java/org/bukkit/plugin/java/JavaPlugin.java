// Stand-in for the server API's JavaPlugin: its server, and its config at plugins/NAME/config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private FileConfiguration config;

    // Called by the server before it enables the plug-in.
    public void init(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    private File configFile() {
        return new File("plugins" + File.separator + name, "config.yml");
    }

    /**
     * Only the file on disk is read, unlike Bukkit, which also takes defaults from the config.yml
     * packed in the plug-in jar.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration();
            if (configFile().exists()) {
                try {
                    config.load(configFile());
                } catch (IOException | RuntimeException e) {
                    Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + configFile() + ": " + e);
                }
            }
        }
        return config;
    }

    public void reloadConfig() {
        config = null;
        getConfig();
    }

    public void saveConfig() {
        try {
            configFile().getParentFile().mkdirs();
            getConfig().save(configFile());
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot save " + configFile() + ": " + e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
