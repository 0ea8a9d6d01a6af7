package dev.dratalio.fauna;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A long-tongued flying hostile. It patrols high above the ground, circles above its target and,
 * once close enough, lashes out with its tongue, hurting the target and yanking it closer.
 *
 * <p>It only picks a fight with a player who can see the sky. Creative and spectator players are
 * never a candidate.
 */
public class LongtongEntity extends FlyingMob implements Enemy {

    /**
     * Synced so the client knows when to animate the tongue; only the server sets it, and a change
     * resets the client's lash counter.
     */
    private static final EntityDataAccessor<Boolean> LASHING = SynchedEntityData.defineId(LongtongEntity.class,
            EntityDataSerializers.BOOLEAN);

    /** Ticks the renderer holds the tongue out for after a lash fires. */
    public static final int LASH_TICKS = 10;

    /** A lash can reach a player this far away. */
    private static final double REACH = 8.0;
    /** How far it can notice a sky-visible player. */
    private static final double SIGHT = 32.0;

    private Vec3 goal;
    private int retarget;
    private int cooldown;
    private int lashTimer;
    /** Client-side mirror of {@link #lashTimer} so the tongue animates in step with the strike. */
    private int lashClient;

    public LongtongEntity(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 28.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LASHING, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (LASHING.equals(key)) {
            // Every flip of the flag restarts the client counter, so the animation begins at zero
            // when a lash starts and stays idle once it ends.
            lashClient = 0;
        }
    }

    /** How far the tongue is currently thrown, 0 (drawn in) to 1 (fully out) — for the renderer. */
    public float lash(float partialTick) {
        if (!entityData.get(LASHING)) {
            return 0.0f;
        }
        // partialTick smooths between ticks; with lashClient 5 and partialTick 0.5 this is 0.55,
        // so the tongue is near full reach.
        float t = Mth.clamp((lashClient + partialTick) / LASH_TICKS, 0.0f, 1.0f);
        // Out and back again: half a sine over the lash.
        return Mth.sin(t * Mth.PI);
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        return true;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide && entityData.get(LASHING)) {
            lashClient++;
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (level().getDifficulty() == Difficulty.PEACEFUL) {
            setTarget(null);
        }
        if (cooldown > 0) {
            cooldown--;
        }
        LivingEntity target = getTarget();
        // A target is dropped once it dies, strays past 48 blocks, or turns creative or spectator;
        // 48 squared is 2304, matching squared distance.
        if (target != null && (!target.isAlive() || target.distanceToSqr(this) > 48.0 * 48.0
                || (target instanceof Player pl && (pl.isCreative() || pl.isSpectator())))) {
            setTarget(null);
            target = null;
        }
        // It only locks on to a player standing under open sky.
        if (target == null && tickCount % 20 == 0 && level().getDifficulty() != Difficulty.PEACEFUL) {
            Player nearest = level().getNearestPlayer(this, SIGHT);
            if (nearest != null && !nearest.isCreative() && !nearest.isSpectator()
                    && hasLineOfSight(nearest) && level().canSeeSky(nearest.blockPosition())) {
                setTarget(nearest);
                target = nearest;
            }
        }

        // ---- the tongue whip: hits halfway through the lash and yanks the target in ----
        if (entityData.get(LASHING)) {
            lashTimer++;
            // Damage lands only on tick 5 of the 10-tick lash, and only when hurt succeeds; 70.4
            // is about 8.4 squared, slightly past the 8-block start range, so a target drifting a
            // little during the wind-up is still hit.
            if (lashTimer == LASH_TICKS / 2 && target != null
                    && target.distanceToSqr(this) < 70.4 && hasLineOfSight(target)
                    && target.hurt(damageSources().mobAttack(this),
                            (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                // Points from the target toward this mob, so the push drags the target in; a
                // near-zero offset becomes zero so normalize never divides by nothing.
                Vec3 out = position().subtract(target.position());
                out = out.lengthSqr() < 1e-4 ? Vec3.ZERO : out.normalize();
                // The upward part is at least 0.35 and grows with how far above the target the mob
                // is, lifting the target toward it.
                target.push(out.x * 0.8, 0.35 + Math.max(0.0, out.y) * 0.4, out.z * 0.8);
                // Marks the velocity change so the server sends it to the client; without it a
                // player would not feel the yank.
                target.hurtMarked = true;
            }
            // The flag clears after 10 ticks even when no hit happened, so a missed lash still
            // ends.
            if (lashTimer >= LASH_TICKS) {
                entityData.set(LASHING, false);
                lashTimer = 0;
            }
        }

        // ---- goal: circle above the target, or wander high over the ground ----
        Vec3 want;
        double speed;
        if (target != null) {
            // Adding the entity id offsets the circling angle, so several of these on one target
            // do not bunch up.
            double a = tickCount * 0.04 + getId();
            want = target.position().add(Math.cos(a) * 5.0, 4.5 + Math.sin(tickCount * 0.05) * 1.0,
                    Math.sin(a) * 5.0);
            speed = 0.045;
            // Close enough and the tongue goes.
            double d2 = target.distanceToSqr(this);
            // The 40 to 69 tick cooldown starts at launch, so a new lash can fire about 2 to 3.5
            // seconds after the last began.
            if (cooldown == 0 && !entityData.get(LASHING) && d2 < REACH * REACH && hasLineOfSight(target)) {
                entityData.set(LASHING, true);
                lashTimer = 0;
                cooldown = 40 + random.nextInt(30);
                playSound(SoundEvents.FROG_TONGUE, 2.0f, 0.5f);
            }
            getLookControl().setLookAt(target, 30.0f, 30.0f);
        } else {
            // A new wander point is chosen when none exists, after 240 ticks, or once within 3
            // blocks, 9 being 3 squared.
            if (goal == null || --retarget <= 0 || goal.distanceToSqr(position()) < 9.0) {
                double rx = getX() + (random.nextDouble() - 0.5) * 48.0;
                double rz = getZ() + (random.nextDouble() - 0.5) * 48.0;
                int gy = level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(rx), Mth.floor(rz));
                // Over a void or empty column the heightmap sits at the build floor, so it keeps
                // its height rather than diving; otherwise it aims 14 to 26 blocks above the
                // ground.
                double ry = gy <= level().getMinBuildHeight() + 1 ? getY() : gy + 14.0 + random.nextDouble() * 12.0;
                goal = new Vec3(rx, ry, rz);
                retarget = 240;
            }
            want = goal;
            speed = 0.02;
        }
        Vec3 to = want.subtract(position());
        // Skips steering when already at the goal, since normalizing a zero vector is undefined.
        if (to.lengthSqr() > 1e-4) {
            // Accelerate toward the goal, capped at a top speed.
            Vec3 vel = getDeltaMovement().add(to.normalize().scale(speed));
            double maxSp = target != null ? 0.55 : 0.3;
            if (vel.lengthSqr() > maxSp * maxSp) {
                vel = vel.normalize().scale(maxSp);
            }
            setDeltaMovement(vel);
            // The head follows where it is going — or where the victim is.
            Vec3 face = target != null ? target.position().subtract(position()) : vel;
            // 57.2957... converts radians to degrees; the negated atan2 of x over z gives the yaw
            // for that facing.
            setYRot(-(float) (Mth.atan2(face.x, face.z) * 57.2957763671875));
            yBodyRot = getYRot();
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return Fauna.sound("entity.phantom.ambient");
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Fauna.sound("entity.phantom.hurt");
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Fauna.sound("entity.phantom.death");
    }

    @Override
    public float getVoicePitch() {
        // Low-pitched.
        return 0.6f + random.nextFloat() * 0.2f;
    }
}
