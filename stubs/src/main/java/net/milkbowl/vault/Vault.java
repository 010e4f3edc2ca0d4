// Stand-in for the Vault plug-in: a plug-in named Vault whose economy keeps balances in memory.
package net.milkbowl.vault;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Real Vault keeps no balances itself; this stub is the economy.
 */
public class Vault extends JavaPlugin implements Economy {
    private final Map<String, Double> balances = new HashMap<String, Double>();

    public double getBalance(String playerName) {
        return balances.getOrDefault(playerName, 0.0);
    }

    public void setBalance(String playerName, double amount) {
        balances.put(playerName, amount);
    }

    public boolean has(String playerName, double amount) {
        return getBalance(playerName) >= amount;
    }

    public void withdrawPlayer(String playerName, double amount) {
        setBalance(playerName, getBalance(playerName) - amount);
    }
}
