/*
 * Runs the plugin. On enable it opens the SQLite store through SQLmanager, writes the default
 * config, looks for a Vault economy and creates CListener, which registers itself for events. The
 * /checkpoint and /cp commands put the sender's name and a mode ("checkpoint" or "finish") into
 * the shared static doing map. CListener reads that entry on the player's next right click of a
 * pressure plate, stores the plate and removes the entry. The clear subcommand deletes saved
 * locations rows, and reload rereads the config and rebuilds CListener's cached prefix.
 */
package com.quanolin.checkpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Checkpoint extends JavaPlugin {
    //Players currently setting a checkpoint or finish, by name.
    public static Map<String, String> doing = new HashMap<String, String>();

    //Setup so if vault is supported it's functionality will be added.
    public static Boolean vaultEnabled;
    /**
     * Stays null unless setupEconomy finds a provider. CListener reads it only when vaultEnabled
     * is true.
     */
    public static Economy econ = null;

    //inital log setup.
    private static final Logger logger = Logger.getLogger("Minecraft");

    /**
     * SQLmanager must be built first, because every static SQLmanager call that CListener makes
     * uses the db field set in its constructor.
     */
    public void onEnable() {
        //Do all this stuff when the server loads it.
        new SQLmanager(this);
        // Must run before new CListener, because that constructor calls buildPrefix, which reads
        // prefixMessage from this config.
        Configuration();

        // Stays false when Vault or an economy provider is absent. The respawn fee is then skipped
        // entirely.
        vaultEnabled = vaultInstalled();
        new CListener(this);
        logger.log(Level.INFO, "[Checkpoint] enabled.");
    }

    /**
     * With copyDefaults(true), only keys missing from the saved file take these values. Existing
     * settings are kept, and saveConfig writes the merged result back.
     */
    public void Configuration() {
        //The getConfig() line appears useless but it actually loads the config.
        getConfig();
        // Written to the top of the saved file only because copyHeader(true) is set below.
        getConfig().options().header("##########################################\nCheckpoint 0.2 Configuration File\n\nEverything should be self explanitory.\nYou need Vault for 'vaultRespawnFee'.\n##########################################");
        getConfig().addDefault("activateCheckpointMessage", "Checkpoint Reached!");
        getConfig().addDefault("checkpointsClearedMessage", "All Checkpoints Removed.");
        getConfig().addDefault("checkpointRespawnMessage", "You were teleported to your previously activated checkpoint!");
        getConfig().addDefault("respawnNotEnoughMoneyMessage", "You don't have enough money to respawn at the checkpoint!");
        getConfig().addDefault("prefixMessage", "Checkpoint");
        getConfig().addDefault("saveHealth", false);
        getConfig().addDefault("saveHunger", false);
        getConfig().addDefault("saveXP", false);
        // A fee of 0 means CListener never checks or withdraws money, even when Vault is present.
        getConfig().addDefault("vaultRespawnFee", 0);

        getConfig().options().copyHeader(true);
        getConfig().options().copyDefaults(true);

        saveConfig();
    }

    /**
     * Returns exactly what setupEconomy returns. It also leaves econ set as a side effect when
     * that succeeds.
     */
    public boolean vaultInstalled() {
        if (!setupEconomy()) {
            return false;
        }
        return true;
    }

    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        // Can be null when Vault is loaded but no economy plugin has registered a provider.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        econ = rsp.getProvider();
        if (econ != null) {
            return true;
        } else {
            return false;
        }
    }

    //Commands
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (cmd.getName().equalsIgnoreCase("checkpoint") || cmd.getName().equalsIgnoreCase("cp")) {

            //Check to see if console is running.
            boolean consoleCheck = false;
            // Any sender that is not a Player, such as the console, is refused for set, finish and
            // self-clear, because those key the action on the sender's own name.
            if (!(sender instanceof Player)) {
                consoleCheck = true;
            }

            //Help menu etc.
            if (args.length == 0) {
                // With no subcommand, the help path returns true, so no usage text follows.
                return helpMenu(sender);
            }

            //Checkpoints.
            if (args[0].equalsIgnoreCase("set")) {
                // Without the permission, control falls through to return false at the end.
                if (sender.hasPermission("checkpoint.set.checkpoint")) {
                    if (consoleCheck == false) {
                        // Overwrites any earlier mode, so the last of /cp set or /cp finish wins.
                        // The entry stays until the player right clicks a pressure plate.
                        doing.put(sender.getName(), "checkpoint");

                        sender.sendMessage(ChatColor.GREEN + "Please right click on the pressure plate.");
                        return true;
                    } else {
                        sender.sendMessage("This command can only be run by a player!");
                        return true;
                    }
                }
                //Finish.
            } else if (args[0].equalsIgnoreCase("finish")) {
                if (sender.hasPermission("checkpoint.set.finish")) {
                    if (consoleCheck == false) {
                        doing.put(sender.getName(), "finish");
                        sender.sendMessage(ChatColor.GREEN + "Please right click on the pressure plate.");
                        return true;
                    } else {
                        sender.sendMessage("This command can only be run by a player!");
                        return true;
                    }
                }
                //Clear.
            } else if (args[0].equalsIgnoreCase("clear")) {
                // Exactly one argument clears the sender's own row. Two or more clear the player
                // named in args[1], and any further arguments are ignored. That path has no
                // console check, so the console can use it.
                if (args.length == 1) {
                    if (sender.hasPermission("checkpoint.clear.self")) {
                        if (consoleCheck == false) {
                            SQLmanager.clear(sender.getName());
                            return true;
                        } else {
                            sender.sendMessage("This command can only be run by a player!");
                            return true;
                        }
                    }
                } else if (sender.hasPermission("checkpoint.clear.others")) {
                    // Deleting the player's locations row means their next respawn finds no
                    // checkpoint and no teleport happens.
                    SQLmanager.clear(args[1]);
                    return true;
                }
                //Reload.
            } else if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
                if (sender.hasPermission("checkpoint.reload")) {
                    // The prefix is cached in a static field. Without the buildPrefix call after
                    // reloadConfig, messages would keep the old prefixMessage.
                    reloadConfig();
                    CListener.buildPrefix();
                    sender.sendMessage(CListener.prefix + "Config Reloaded");
                    return true;
                }
            } else {
                //Displays help when no command matched.
                return helpMenu(sender);
            }

        }
        // Reached for unknown command names and for subcommands the sender lacks permission for.
        return false;
    }


    //Help message
    public boolean helpMenu(CommandSender sender) {
        //The menu is only shown to those with the help permission.
        if (sender.hasPermission("checkpoint.set.help")) {
            //Displays a help menu.
            sender.sendMessage(ChatColor.GREEN + "---------- HELP ----------");
            // Only set and finish are listed. Clear and reload are left out of the menu.
            sender.sendMessage(ChatColor.GREEN + "- /cp set");
            sender.sendMessage(ChatColor.GREEN + "-- Set a checkpoint.");
            sender.sendMessage(ChatColor.GREEN + "- /cp finish");
            sender.sendMessage(ChatColor.GREEN + "-- Set a finish point.");
            sender.sendMessage(ChatColor.GREEN + "--------------------------");
            return true;
        }
        // Returns true even without the help permission, so such senders get neither the menu nor
        // usage text.
        return true;
    }

    public void onDisable() {
        //Close the connection with sqlite.
        SQLmanager.close();
        logger.log(Level.INFO, "[Checkpoint] disabled.");
    }

}
