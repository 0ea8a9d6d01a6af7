// Stand-in for net.minecraft.nbt.NbtAccounter (Minecraft 1.21.1): counts the bytes read for an NBT
// value and fails past its quota.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        // Plain RuntimeException, not Minecraft's NbtAccounterException.
        if (usage > quota)
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
