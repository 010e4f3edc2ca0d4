// Stand-in for Vault's Economy: the two calls the plug-in makes.
package net.milkbowl.vault.economy;

public interface Economy {
    boolean has(String playerName, double amount);

    void withdrawPlayer(String playerName, double amount);
}
