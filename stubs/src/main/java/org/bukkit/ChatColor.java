// Stand-in for the server API's chat colours: the ones the plug-in uses, printing as § codes.
package org.bukkit;

public enum ChatColor {
    WHITE('f'), GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
