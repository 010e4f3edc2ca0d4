package com.quanolin.checkpoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Handles three things: stepping on a stored plate, right-clicking a plate while setting one, and
 * moving players back to their checkpoint on respawn.
 */
public class CListener implements Listener {
    private static final Logger logger = Logger.getLogger("Minecraft");
    private static Checkpoint plugin;
    public static String prefix;

    public CListener(Checkpoint plug) {
        //Puts in a reference to the main class. Also registers this listener.
        plugin = plug;
        // The constructor registers itself, so creating one instance in onEnable is all that is
        // needed to receive events.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        buildPrefix();
    }

    // Builds the prefix from prefixMessage; /cp reload builds it again from the reloaded config.
    public static void buildPrefix() {
        prefix = ChatColor.WHITE + "[" + ChatColor.GREEN + plugin.getConfig().getString("prefixMessage") + ChatColor.WHITE + "] " + ChatColor.GREEN;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // PHYSICAL is a step or other pressure trigger; the coordinate lookup below decides
        // whether the block is a stored checkpoint.
        if (event.getAction() == Action.PHYSICAL) {
            if (event.getPlayer().hasPermission("checkpoint.use.checkpoint") || event.getPlayer().hasPermission("checkpoint.use.finish")) {
                // Rows are matched on x, y, z and the player's world, as stored by newCheckpoint.
                ResultSet result = SQLmanager.select("*", "checkpoints", "x = " + event.getClickedBlock().getX() + " AND " + "y = " + event.getClickedBlock().getY() + " AND " + "z = " + event.getClickedBlock().getZ()
                        + " AND world = '" + event.getPlayer().getWorld().getName().replace("'", "''") + "'");


                try {
                    if (result != null && result.next()) {
                        // finish is 0 for a checkpoint and 1 for a finish, as written by
                        // newCheckpoint.
                        int finish = result.getInt("finish");
                        int id = result.getInt("id");
                        if (finish == 0) {
                            if (event.getPlayer().hasPermission("checkpoint.use.checkpoint")) {
                                //Default health, hunger etc.
                                int health = 20;
                                int hunger = 20;
                                int xp = 0;

                                // With a save flag off, the defaults 20, 20 and 0 are stored
                                // instead.
                                if (plugin.getConfig().getBoolean("saveHealth")) {
                                    health = event.getPlayer().getHealth();
                                }

                                if (plugin.getConfig().getBoolean("saveHunger")) {
                                    hunger = event.getPlayer().getFoodLevel();
                                }

                                if (plugin.getConfig().getBoolean("saveXP")) {
                                    xp = event.getPlayer().getLevel();
                                }

                                // Quotes in the name are doubled so they can't end the string
                                // literal.
                                result = SQLmanager.select("player", "locations", "player = '" + event.getPlayer().getName().replace("'", "''") + "'");

                                if (result != null && result.next()) {
                                    // Any old row is deleted before inserting, so each player
                                    // keeps one locations row for onRes to read.
                                    if (result.getString("player").equalsIgnoreCase(event.getPlayer().getName())) {
                                        //Clear any previous checkpoints.
                                        SQLmanager.clear(event.getPlayer().getName());
                                    }
                                }
                                //Add the checkpoint.
                                SQLmanager.addCheckpoint(event.getPlayer().getName(), id, health, hunger, xp);

                                //Tells the player they got a checkpoint.
                                event.getPlayer().sendMessage(prefix + plugin.getConfig().getString("activateCheckpointMessage"));
                            }
                        } else {
                            //If set and used, finish of a race.
                            if (event.getPlayer().hasPermission("checkpoint.use.finish")) {

                                //Clear's all, meaning after the 'finish' checkpoint no more are active.
                                SQLmanager.clear(event.getPlayer().getName());
                                // With no locations row left, the next respawn is a normal one.
                                event.getPlayer().sendMessage(prefix + plugin.getConfig().getString("checkpointsClearedMessage"));

                            }
                        }
                    }
                } catch (SQLException e) {
                    // On a database error nothing is saved and the player gets no message.
                    logger.log(Level.SEVERE, "[Checkpoint] ", e);
                }

            }


        } else {
            //Only right clicks on pressure plates by players who are setting a checkpoint or finish matter here.
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || event.getClickedBlock().getTypeId() != 70 && event.getClickedBlock().getTypeId() != 72)
                return;
            // Only players who ran /cp set or /cp finish have an entry here.
            if (!Checkpoint.doing.containsKey(event.getPlayer().getName())) {
                return;
            }

            // The new id is the highest id plus one, for example 7 becomes 8. An empty table gives
            // 1.
            ResultSet result = SQLmanager.specialCase("SELECT id FROM checkpoints ORDER BY id DESC LIMIT 1;");
            int id;
            try {
                if (result != null && result.next()) {
                    id = result.getInt("id");
                } else {
                    id = 0;
                }
            } catch (SQLException e) {
                // A failed lookup is treated like an empty table, so the id becomes 1.
                logger.log(Level.SEVERE, "[Checkpoint] ", e);
                id = 0;
            }
            //Set checkpoints, etc. The new one gets the next id after the highest existing one.
            if (Checkpoint.doing.get(event.getPlayer().getName()) == "checkpoint") {

                // The world name is stored so onRes can teleport into the same world.
                SQLmanager.newCheckpoint(id + 1, 0, event.getClickedBlock().getX(), event.getClickedBlock().getY(), event.getClickedBlock().getZ(), event.getPlayer().getWorld().getName());

                event.getPlayer().sendMessage(prefix + "Checkpoint Set!");
                logger.log(Level.INFO, "[Checkpoint] Checkpoint set at x:" + event.getClickedBlock().getX() + ", y:" + event.getClickedBlock().getY() + ", z:" + event.getClickedBlock().getZ() + " by " + event.getPlayer().getName() + ".");
                // The entry is removed so the next right-click does not set another plate.
                Checkpoint.doing.remove(event.getPlayer().getName());
            } else if (Checkpoint.doing.get(event.getPlayer().getName()) == "finish") {
                SQLmanager.newCheckpoint(id + 1, 1, event.getClickedBlock().getX(), event.getClickedBlock().getY(), event.getClickedBlock().getZ(), event.getPlayer().getWorld().getName());
                event.getPlayer().sendMessage(prefix + "[Checkpoint] Finish Set!");
                logger.log(Level.INFO, "[Checkpoint] Finish set at x:" + event.getClickedBlock().getX() + ", y:" + event.getClickedBlock().getY() + ", z:" + event.getClickedBlock().getZ() + " by " + event.getPlayer().getName() + ".");
                //Finish is set, so remove from hashmap.
                Checkpoint.doing.remove(event.getPlayer().getName());
            }
        }
    }

    /**
     * Teleports a player with a saved checkpoint to it one tick later, after taking the respawn
     * fee if Vault is present.
     */
    @EventHandler
    public void onRes(final PlayerRespawnEvent event) {
        final Player player = event.getPlayer();

        //Get last checkpoint when they died.
        final ResultSet result = SQLmanager.select("*", "locations", "player = '" + player.getName().replace("'", "''") + "'");

        try {
            if (result != null && result.next()) {
                // cp holds the id of a row in checkpoints.
                int id = result.getInt("cp");
                final int health = result.getInt("health");
                final int hunger = result.getInt("hunger");
                final int xp = result.getInt("xp");

                ResultSet result1 = SQLmanager.select("*", "checkpoints", "id = " + id);

                if (result1 != null && result1.next()) {
                    final int x = result1.getInt("x");
                    final int y = result1.getInt("y") + 1; //Add 1 so the player doesn't get trapped in ground.
                    final int z = result1.getInt("z");
                    //Make sure they're teleported back into the same world.
                    final String world = result1.getString("world");

                    //Make sure they have enough money.
                    if (Checkpoint.vaultEnabled) {
                        // A fee of 0 skips charging. Without enough money the player respawns normally.
                        int price = plugin.getConfig().getInt("vaultRespawnFee");
                        if (price != 0) {
                            if (!Checkpoint.econ.has(player.getName(), price)) {
                                player.sendMessage(prefix + ChatColor.RED + plugin.getConfig().getString("respawnNotEnoughMoneyMessage"));
                                return;
                            } else {
                                // The fee is taken only here, where a checkpoint row was found.
                                Checkpoint.econ.withdrawPlayer(player.getName(), price);
                            }
                        }
                    }

                    //Teleport one tick later, after the respawn has been handled.
                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                        public void run() {
                            // The world is looked up by name when the task runs.
                            Location loc = new Location(plugin.getServer().getWorld(world), x, y, z);
                            player.teleport(loc);
                            event.getPlayer().sendMessage(prefix + plugin.getConfig().getString("checkpointRespawnMessage"));

                            //Give the player XP and Health and Hunger if set.
                            if (plugin.getConfig().getBoolean("saveHealth")) {
                                // The flags are read now, not when the checkpoint was activated.
                                // If saveHealth was off then but is on now, the stored default 20
                                // is applied.
                                player.setHealth(health);
                            }

                            if (plugin.getConfig().getBoolean("saveHunger")) {
                                player.setFoodLevel(hunger);
                            }

                            if (plugin.getConfig().getBoolean("saveXP")) {
                                player.setLevel(xp);
                            }
                        }
                    }, 1);
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Checkpoint] ", e);
        }
    }
}
