// Stand-in for the server API's Action: the two kinds of interaction the plug-in tells apart.
package org.bukkit.event.block;

public enum Action {
    PHYSICAL, RIGHT_CLICK_BLOCK
}
