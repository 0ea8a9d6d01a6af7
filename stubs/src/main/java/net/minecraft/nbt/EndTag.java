// Stand-in for net.minecraft.nbt.EndTag (Minecraft 1.21.1): the end marker, also "no value".
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    public byte getId() { return TAG_END; }

    public EndTag copy() { return this; }

    public void write(DataOutput out) {}

    public String getAsString() { return "END"; }

    @Override
    public String toString() { return getAsString(); }
}
