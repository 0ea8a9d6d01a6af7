// Stand-in for net.minecraft.world.entity.FlyingMob (Minecraft 1.21.1): a mob that flies: its
// motion is applied without gravity, slowed by air drag, and it takes no fall damage.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    @Override
    public void travel(Vec3 input) {
        // Ignores input, unlike vanilla flying mobs.
        moveBy(getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.91));
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }
}
