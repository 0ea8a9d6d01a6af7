package dev.dratalio.fauna;

import dev.dratalio.DratalioSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * The ground predators: strisantine, veceri and garoulou share this class, their types differing in
 * size, attributes and fire immunity (see Fauna). A small hand-driven hunt rather than a vanilla
 * goal stack: it wanders, locks on to a player it can see, runs at them and bites once in reach.
 * The garoulou growls and yelps with its own sounds.
 */
public class AlienPredatorEntity extends Monster {

    /** How far it notices a player it can see. */
    private static final double SIGHT = 16.0;
    /** A target farther than this is given up. */
    private static final double LOSE = 32.0;
    /** Ticks between two bites. */
    private static final int BITE_COOLDOWN = 20;
    /** Ground speed per point of the movement-speed attribute, in blocks per tick. */
    private static final double STRIDE = 0.45;

    /**
     * Null means standing still.
     */
    private Vec3 wander;
    /**
     * Ticks until a new wander spot is drawn. It starts at 0, so one is drawn on the first tick.
     */
    private int retarget;
    /**
     * Ticks until the next bite is allowed; 0 means ready.
     */
    private int cooldown;

    public AlienPredatorEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    private boolean isGaroulou() {
        return getType() == Fauna.GAROULOU.get();
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        // Fauna.predatorRules already decides about light; the monster default would refuse every
        // bright spot that rule lets through.
        return true;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (cooldown > 0) {
            cooldown--;
        }
        // On peaceful it drops its target and never picks one, but it still wanders.
        boolean peaceful = level().getDifficulty() == Difficulty.PEACEFUL;
        LivingEntity target = getTarget();
        // A target is dropped once it dies, strays past LOSE, or turns creative or spectator.
        if (target != null && (peaceful || !target.isAlive() || target.distanceToSqr(this) > LOSE * LOSE
                || (target instanceof Player pl && (pl.isCreative() || pl.isSpectator())))) {
            setTarget(null);
            target = null;
        }
        // Players are scanned for only every 10 ticks.
        if (target == null && !peaceful && tickCount % 10 == 0) {
            Player nearest = level().getNearestPlayer(this, SIGHT);
            if (nearest != null && !nearest.isCreative() && !nearest.isSpectator() && hasLineOfSight(nearest)) {
                setTarget(nearest);
                target = nearest;
            }
        }

        if (target != null) {
            getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Reach grows with the body: twice the width, squared, plus the target's width.
            double reach = getBbWidth() * 2.0 * getBbWidth() * 2.0 + target.getBbWidth();
            if (cooldown == 0 && distanceToSqr(target) <= reach && hasLineOfSight(target)) {
                target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                cooldown = BITE_COOLDOWN;
            }
            // It keeps closing in while biting and during the cooldown.
            walkToward(target.position(), 1.0);
            return;
        }

        // No prey: stroll to a nearby spot, or stand still for a while.
        if (--retarget <= 0 || (wander != null && horizontalDistanceSqr(wander) < 1.0)) {
            // One time in three it stands still instead. Spots fall within 10 blocks on each axis.
            wander = random.nextInt(3) == 0 ? null : position().add(
                    (random.nextDouble() - 0.5) * 20.0, 0.0, (random.nextDouble() - 0.5) * 20.0);
            // 100 to 199 ticks.
            retarget = 100 + random.nextInt(100);
        }
        if (wander != null) {
            walkToward(wander, 0.5);
        }
    }

    private double horizontalDistanceSqr(Vec3 to) {
        double dx = to.x - getX();
        double dz = to.z - getZ();
        return dx * dx + dz * dz;
    }

    /** Walks straight at a point, hopping when a block is in the way. */
    protected void walkToward(Vec3 to, double pace) {
        double dx = to.x - getX();
        double dz = to.z - getZ();
        // Only horizontal distance counts; the height of the point is ignored.
        double d = Math.sqrt(dx * dx + dz * dz);
        // Already there: keep still rather than turn on the spot.
        if (d < 0.5) {
            return;
        }
        // For example, a speed attribute of 0.3 gives 0.3 × 0.45 × 1.0 = 0.135 blocks per tick
        // when chasing, and half that when wandering.
        double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * STRIDE * pace;
        double vy = getDeltaMovement().y;
        // 0.42 is a jump: enough to step up one block.
        if (horizontalCollision && onGround()) {
            vy = 0.42;
        }
        // Horizontal velocity is replaced each tick, while vertical velocity is kept so gravity
        // and jumps carry on.
        setDeltaMovement(dx / d * speed, vy, dz / d * speed);
        // The negated atan2 of x over z gives the yaw for that heading.
        setYRot(-(float) (Mth.atan2(dx, dz) * (180F / (float) Math.PI)));
        yBodyRot = getYRot();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return isGaroulou() ? DratalioSounds.GAROULOU_GROWL.get() : super.getAmbientSound();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return isGaroulou() ? DratalioSounds.GAROULOU_HURT.get() : super.getHurtSound(source);
    }
}
