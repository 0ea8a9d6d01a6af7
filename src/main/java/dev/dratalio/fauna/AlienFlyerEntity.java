package dev.dratalio.fauna;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Créatures volantes dont le vol est piloté à la main selon le type : l'Ange
 * translucide, méduse de l'air qui erre lentement à 6-16 blocs du sol, et le
 * Voilance, raie qui plane à 20-40 blocs du sol. Les autres types errent à
 * 1-5 blocs du sol.
 */
public class AlienFlyerEntity extends FlyingMob {
    /**
     * Current wander target; null until the first AI step picks one.
     */
    private Vec3 goal;
    /**
     * Ticks until a new target is forced even if the old one is not reached.
     */
    private int retarget;

    public AlienFlyerEntity(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    private boolean isJelly() {
        return getType() == Fauna.TRANSLUCENT_ANGEL.get();
    }

    private boolean isRay() {
        return getType() == Fauna.VOILANCE.get();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        boolean jelly = isJelly();
        if (isRay()) {
            glide();
            return;
        }
        // Retarget when there is no goal, the timer runs out, or the flyer is within about 1.4
        // blocks (squared distance 2).
        if (goal == null || --retarget <= 0 || goal.distanceToSqr(position()) < 2.0) {
            // The target is taken within ±range blocks on X and Z: 14 for the jelly, 8 otherwise.
            double range = jelly ? 14 : 8;
            double x = getX() + (random.nextDouble() - 0.5) * 2 * range;
            double z = getZ() + (random.nextDouble() - 0.5) * 2 * range;
            int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            // Sans sol sous la cible, on reste près de l'altitude actuelle ; sinon
            // méduse à 6-16 blocs du sol, autres à 1-5 blocs.
            double y = ground <= level().getMinBuildHeight() + 1
                    ? getY() + (random.nextDouble() - 0.5) * 6
                    : ground + (jelly ? 6 + random.nextDouble() * 10 : 1 + random.nextDouble() * 4);
            goal = new Vec3(x, y, z);
            // The jelly keeps a target for 200 ticks, others for 40.
            retarget = jelly ? 200 : 40;
        }
        Vec3 d = goal.subtract(position());
        // Skip steering when already on the goal, so normalize never divides by a near-zero
        // length.
        if (d.lengthSqr() > 0.0001) {
            d = d.normalize();
            // Thrust is added to velocity each tick; the small 0.006 gives the jelly its slow
            // drift.
            setDeltaMovement(getDeltaMovement().add(d.scale(jelly ? 0.006 : 0.025)));
            // Face the direction of travel: atan2(x, z) converted to degrees, negated to match
            // Minecraft's yaw.
            setYRot(-(float) (Mth.atan2(d.x, d.z) * (180F / (float) Math.PI)));
            yBodyRot = getYRot();
        }
    }

    /** Régime Voilance : planeur doux au clair (~20-40 blocs du sol). */
    private void glide() {
        // Retarget within 4 blocks (squared distance 16), or after 400 ticks.
        if (goal == null || --retarget <= 0 || goal.distanceToSqr(position()) < 16.0) {
            double a = random.nextDouble() * Math.PI * 2;
            // The new target always lies on a circle of radius 40 around the current position.
            double x = getX() + Math.cos(a) * 40;
            double z = getZ() + Math.sin(a) * 40;
            int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            double y = ground <= level().getMinBuildHeight() + 1
                    ? getY() + (random.nextDouble() - 0.5) * 8
                    : ground + 20 + random.nextDouble() * 20;
            goal = new Vec3(x, y, z);
            retarget = 400;
        }
        Vec3 v = getDeltaMovement();
        Vec3 d = goal.subtract(position());
        if (d.lengthSqr() > 0.0001) {
            v = v.add(d.normalize().scale(0.012)); // dérive douce vers la cible
        }
        // Vitesse bornée entre 0.18 et 0.28.
        double speed = v.length();
        if (speed > 0.0001) {
            // Rescale, keeping direction. Example: speed 0.1 becomes 0.18, speed 0.5 becomes 0.28.
            v = v.scale(Mth.clamp(speed, 0.18, 0.28) / speed);
        }
        // Légère ondulation verticale.
        setDeltaMovement(v.add(0.0, Math.sin(tickCount * 0.05 + getId()) * 0.004, 0.0));
        setYRot(-(float) (Mth.atan2(v.x, v.z) * (180F / (float) Math.PI)));
        yBodyRot = getYRot();
    }

    // Seul l'Ange translucide suit la règle de despawn vanilla ; les autres
    // types peuvent toujours être retirés au loin.
    @Override
    public boolean removeWhenFarAway(double distance) {
        // For the other types this returns true at any distance.
        return !isJelly() || super.removeWhenFarAway(distance);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        if (isRay()) return SoundEvents.AMETHYST_BLOCK_RESONATE;
        // Types other than the ray and the jelly have no ambient sound.
        return isJelly() ? SoundEvents.AMETHYST_BLOCK_CHIME : null;
    }

    @Override
    protected float getSoundVolume() {
        return isRay() ? 1.5f : 0.4f;
    }

    // Timbre grave pour le Voilance.
    @Override
    public float getVoicePitch() {
        return isRay() ? 0.45f + random.nextFloat() * 0.1f : super.getVoicePitch();
    }
}
