// Stand-in for net.minecraft.nbt.IntTag (Minecraft 1.21.1): a int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        // A new tag each call; the game caches small values.
        return new IntTag(data);
    }

    public byte getId() { return TAG_INT; }

    public Number getAsNumber() { return data; }

    public void write(DataOutput out) throws IOException { out.writeInt(data); }
}
