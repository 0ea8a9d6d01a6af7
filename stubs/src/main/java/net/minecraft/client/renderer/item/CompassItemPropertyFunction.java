// Stand-in for net.minecraft.client.renderer.item.CompassItemPropertyFunction (Minecraft 1.21.1): the compass needle
// angle (0..1 of a turn) toward the target the CompassTarget gives in the holder's dimension; with no target there
// the needle spins with the game time.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CompassItemPropertyFunction implements ClampedItemPropertyFunction {
    private final CompassTarget compassTarget;

    public CompassItemPropertyFunction(CompassTarget compassTarget) {
        this.compassTarget = compassTarget;
    }

    @Override
    public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        // Null gives 0; Minecraft first tries an item frame holder and the entity's level.
        if (entity == null || level == null) return 0f;
        GlobalPos target = compassTarget.getPos(level, stack, entity);
        if (target == null || !target.dimension().equals(level.dimension())) {
            return (float) ((level.getGameTime() + seed) % 40L) / 40f;
        }
        BlockPos pos = target.pos();
        double toTarget = Math.atan2(pos.getZ() + 0.5 - entity.getZ(), pos.getX() + 0.5 - entity.getX()) / (Math.PI * 2);
        double facing = entity.getYRot() / 360.0;
        double angle = 0.5 - (facing - 0.25 - toTarget);
        return (float) (angle - Math.floor(angle));
    }

    @FunctionalInterface
    public interface CompassTarget {
        GlobalPos getPos(ClientLevel level, ItemStack stack, Entity entity);
    }
}
