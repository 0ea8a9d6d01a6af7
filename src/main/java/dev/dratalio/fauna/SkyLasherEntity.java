/*
 * Runs a flying hostile mob from its server AI step. It roams toward random points high above the
 * terrain and picks up a player it can see under open sky. It then circles above that player and
 * periodically lashes them for damage plus a pull. A synced LASHING flag carries each lash to
 * clients, where a separate counter turns it into a rise-and-fall animation value. Movement comes
 * from steering the current velocity toward a wanted point and capping its speed.
 */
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
 * A flying hostile that roams high above the ground, circles a player it
 * spots under open sky and snaps a tendril at them that damages and yanks
 * them toward it.
 */
public class SkyLasherEntity extends FlyingMob implements Enemy {

    /**
     * The server sets this true when a lash starts and false when it ends; clients read it to
     * animate.
     */
    private static final EntityDataAccessor<Boolean> LASHING =
        SynchedEntityData.defineId(SkyLasherEntity.class, EntityDataSerializers.BOOLEAN);

    /** Length of a lash in ticks; the hit lands halfway through. */
    public static final int LASH_TICKS = 10;
    private static final double REACH = 8.0;
    private static final double SIGHT = 32.0;

    /**
     * Roaming waypoint, null until one is first picked. retarget counts down the ticks until a new
     * one is chosen.
     */
    private Vec3 goal;
    private int retarget;
    /**
     * Ticks until another lash may start. It is set when a lash begins, so the 10-tick lash counts
     * toward it.
     */
    private int cooldown;
    private int lashTimer;
    /** Client-side mirror of lashTimer — resets every time a lash flips on, so each strike animates cleanly. */
    private int lashClient;

    public SkyLasherEntity(EntityType<? extends FlyingMob> type, Level level) {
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
        // Any change to the flag restarts the client counter, so each lash animates from zero.
        if (LASHING.equals(key)) {
            lashClient = 0;
        }
    }

    /** 0..1..0 across the wind-up, strike and recoil of a lash. */
    public float lash(float partialTick) {
        if (!entityData.get(LASHING)) return 0.0F;
        // Example: lashClient 5 with partialTick 0 gives p 0.5 and sin(π/2) = 1, the strike. At
        // 10, p is 1 and the value is back near 0.
        float p = Mth.clamp((lashClient + partialTick) / LASH_TICKS, 0.0F, 1.0F);
        return Mth.sin(p * (float) Math.PI);
    }

    /** Ignores the usual spawn checks. */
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
        // Only clients count here, one tick at a time while the flag is on.
        if (level().isClientSide && entityData.get(LASHING)) {
            lashClient++;
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // In peaceful the target is dropped every step and the scan below is skipped, so the mob
        // only roams.
        if (level().getDifficulty() == Difficulty.PEACEFUL) {
            setTarget(null);
        }
        if (cooldown > 0) cooldown--;

        LivingEntity target = getTarget();
        // The target is dropped once it is dead, farther than 48 blocks away (2304 is 48 squared),
        // or a creative or spectator player.
        if (target != null
                && (!target.isAlive()
                    || target.distanceToSqr(this) > 2304.0
                    || target instanceof Player player && (player.isCreative() || player.isSpectator()))) {
            setTarget(null);
            target = null;
        }
        // Once per second (every 20 ticks) it scans for the nearest player within 32 blocks. That
        // player is accepted only with line of sight and open sky above their block.
        if (target == null && tickCount % 20 == 0 && level().getDifficulty() != Difficulty.PEACEFUL) {
            Player spotted = level().getNearestPlayer(this, SIGHT);
            if (spotted != null && !spotted.isCreative() && !spotted.isSpectator()
                    && hasLineOfSight(spotted) && level().canSeeSky(spotted.blockPosition())) {
                setTarget(spotted);
                target = spotted;
            }
        }

        // An in-flight lash strikes on its apex, then winds back out.
        if (entityData.get(LASHING)) {
            lashTimer++;
            // The hit is checked only when lashTimer reaches 5. It needs the target within about
            // 8.4 blocks (70.4 squared) and in sight.
            if (lashTimer == LASH_TICKS / 2 && target != null
                    && target.distanceToSqr(this) < 70.4
                    && hasLineOfSight(target)) {
                if (target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                    // Yank the target toward the lasher and upward.
                    Vec3 pull = position().subtract(target.position());
                    // The vector points from the target to the lasher. A near-zero offset stays
                    // zero instead of being normalized.
                    pull = pull.lengthSqr() < 1.0E-4 ? Vec3.ZERO : pull.normalize();
                    // Example: a lasher straight above gives pull (0,1,0) and a push of
                    // (0,0.75,0). One level to the east gives a push of (0.8,0.35,0).
                    target.push(pull.x * 0.8, 0.35 + Math.max(0.0, pull.y) * 0.4, pull.z * 0.8);
                    target.hurtMarked = true;
                }
            }
            if (lashTimer >= LASH_TICKS) {
                entityData.set(LASHING, false);
                lashTimer = 0;
            }
        }

        Vec3 want;
        double accel;
        if (target != null) {
            // Circle the target on a bobbing ring above it, so it never parks on top of you.
            double ring = 5.0;
            // Adding the entity id offsets the phase, so several lashers on one target spread
            // around the ring. At 0.04 radians per tick, one lap takes about 157 ticks. Meanwhile
            // the height bobs between 3.5 and 5.5 above the target.
            double angle = tickCount * 0.04 + getId();
            want = target.position().add(Math.cos(angle) * ring, 4.5 + Math.sin(tickCount * 0.05) * 1.0, Math.sin(angle) * ring);
            accel = 0.045;

            double d = target.distanceToSqr(this);
            // A lash starts only when off cooldown, with none running, within 8 blocks and in
            // sight. The next one then waits 40–69 ticks.
            if (cooldown == 0 && !entityData.get(LASHING) && d < REACH * REACH && hasLineOfSight(target)) {
                entityData.set(LASHING, true);
                lashTimer = 0;
                cooldown = 40 + random.nextInt(30);
                playSound(SoundEvents.FROG_TONGUE, 2.0F, 0.5F);
            }
            getLookControl().setLookAt(target, 30.0F, 30.0F);
        } else {
            // Slow, lazy roaming through open air.
            if (goal == null || --retarget <= 0 || goal.distanceToSqr(position()) < 9.0) {
                double x = getX() + (random.nextDouble() - 0.5) * 48.0;
                double z = getZ() + (random.nextDouble() - 0.5) * 48.0;
                int top = level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
                // Waypoints lie within 24 blocks on x and z and 14–26 blocks above the highest
                // motion-blocking block. Over a column whose top is at most one above the build
                // floor, the mob keeps its current height.
                double y = top <= level().getMinBuildHeight() + 1 ? getY() : top + 14.0 + random.nextDouble() * 12.0;
                goal = new Vec3(x, y, z);
                retarget = 240;
            }
            want = goal;
            accel = 0.020;
        }

        Vec3 toward = want.subtract(position());
        // Each step adds accel along the unit direction to the velocity, then caps speed at 0.55
        // while hunting or 0.30 while roaming. Within 0.01 blocks of the wanted point, velocity
        // and yaw are left unchanged.
        if (toward.lengthSqr() > 1.0E-4) {
            Vec3 v = getDeltaMovement().add(toward.normalize().scale(accel));
            // Faster while hunting.
            double maxSpeed = target != null ? 0.55 : 0.30;
            if (v.lengthSqr() > maxSpeed * maxSpeed) {
                v = v.normalize().scale(maxSpeed);
            }
            setDeltaMovement(v);
            Vec3 face = target != null ? target.position().subtract(position()) : v;
            // Yaw is -atan2(x, z) in degrees, so facing +z gives 0 and facing +x gives -90. It
            // faces the target while hunting and its direction of travel otherwise.
            setYRot(-(float) (Mth.atan2(face.x, face.z) * Mth.RAD_TO_DEG));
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
        // Pitch falls between 0.6 and 0.8.
        return 0.6F + random.nextFloat() * 0.2F;
    }
}
