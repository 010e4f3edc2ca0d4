// Stand-in for the server API's CommandSender: prints what it is sent with its name, and holds
// its own permissions ("*" grants all) beside those that plugin.yml gives everyone.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CommandSender {
    private final String name;
    private final Set<String> permissions;
    private final Set<String> defaults;
    private final PrintStream out;

    public CommandSender(String name, Collection<String> permissions, Set<String> defaults, PrintStream out) {
        this.name = name;
        this.permissions = new HashSet<String>(permissions);
        this.defaults = defaults;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String node) {
        return permissions.contains("*") || permissions.contains(node) || defaults.contains(node);
    }

    public void sendMessage(String message) {
        out.println(name + ": " + message);
    }
}
