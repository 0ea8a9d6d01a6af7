// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (Minecraft 1.21.1): the value
// kinds the mod syncs.
package net.minecraft.network.syncher;

import net.minecraft.core.Direction;

/**
 * Only four of the real class's value kinds, with no stream codecs.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Direction> DIRECTION = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
