// Stand-in for net.minecraft.nbt.LongArrayTag (Minecraft 1.21.1): a long array value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() { return data; }

    public byte getId() { return TAG_LONG_ARRAY; }

    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Joins with ", ", where the game uses bare commas and an L on each element.
     */
    @Override
    public String toString() { return "[L;" + Arrays.toString(data).substring(1); }
}
