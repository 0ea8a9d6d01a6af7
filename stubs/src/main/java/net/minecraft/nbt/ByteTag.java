// Stand-in for net.minecraft.nbt.ByteTag (Minecraft 1.21.1): a byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) {
        // A new tag each call; the game hands out cached instances.
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public byte getId() { return TAG_BYTE; }

    public Number getAsNumber() { return data; }

    public void write(DataOutput out) throws IOException { out.writeByte(data); }
}
