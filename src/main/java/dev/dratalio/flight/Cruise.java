package dev.dratalio.flight;

import dev.dratalio.space.Planets;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The cruise lane: ship slots spaced along +X from LANE_X in a system's
 * space dimension. A slot is a number that spaces ships apart.
 */
public final class Cruise {

    /** Lane start on +X. */
    public static final int LANE_X = 1_048_576;
    public static final int SLOT_SPACING = 4_096;
    /** Half-width of a slot's footprint. */
    public static final int SLOT_RADIUS = 1_024;
    public static final int SLOT_Y = 64;

    private Cruise() {}

    /** True at or past the lane start in a system's space dimension. */
    public static boolean inLane(ResourceKey<Level> dim, double x) {
        // Past the lane start alone is not enough; the dimension must be some system's space
        // dimension.
        return x >= LANE_X - SLOT_RADIUS && Planets.systemBySpace(dim) != null;
    }

    /** The slot whose footprint contains x, or -1. */
    public static int slotAt(double x) {
        if (x < LANE_X - SLOT_RADIUS) return -1;
        // Slot centres are 4096 apart and footprints reach 1024 each side, so gaps of 2048 blocks
        // belong to no slot.
        int slot = (int) Math.round((x - LANE_X) / SLOT_SPACING);
        if (slot < 0 || Math.abs(x - slotX(slot)) > SLOT_RADIUS) return -1;
        return slot;
    }

    public static int slotX(int slot) {
        return LANE_X + slot * SLOT_SPACING;
    }
}
