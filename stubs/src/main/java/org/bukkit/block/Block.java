// Stand-in for the server API's Block: a position and a type id.
package org.bukkit.block;

public class Block {
    private final int x, y, z, typeId;

    public Block(int x, int y, int z, int typeId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.typeId = typeId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getTypeId() {
        return typeId;
    }
}
