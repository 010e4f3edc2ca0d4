// Stand-in for the server API's Player: a sender with a location, health, food level and level.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private Location location;
    private int health = 20, foodLevel = 20, level = 0;

    public Player(String name, Collection<String> permissions, Set<String> defaults, PrintStream out, Location location) {
        super(name, permissions, defaults, out);
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public int getHealth() {
        return health;
    }

    /**
     * Any value is stored here, unlike Bukkit, which throws IllegalArgumentException for health
     * outside zero to the player's maximum.
     */
    public void setHealth(int health) {
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
