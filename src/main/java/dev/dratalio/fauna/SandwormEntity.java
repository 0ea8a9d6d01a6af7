package dev.dratalio.fauna;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A worm that swims under the ground. A custom state machine (hidden, rising, out, sinking) rather
 * than a vanilla goal stack.
 *
 * <p>While hidden it only notices players that move on the ground without sneaking, within
 * {@link #HEARING} blocks ({@link #COLOSSAL_HEARING} for the colossal variant). It swims toward the
 * nearest such player and, once right beneath them, rises and bites everything around it. Only
 * while rising or out can it be hurt.
 *
 * <p>The colossal variant is a boss: larger, stronger, with a wider bite and a boss bar shown while
 * it is above ground.
 */
public class SandwormEntity extends Monster {

    /** Synced phase. */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(SandwormEntity.class,
            EntityDataSerializers.INT);

    /**
     * Phase values sync as ints; the server cycles them 0, 1, 2, 3 and back to 0.
     */
    public static final int HIDDEN = 0;
    public static final int RISING = 1;
    public static final int OUT = 2;
    public static final int SINKING = 3;

    private static final int RISE_TICKS = 12;
    private static final int OUT_TICKS = 50;
    private static final int SINK_TICKS = 20;

    /** How far away a moving player can be for the dormant worm to notice them. */
    private static final double HEARING = 40.0;
    /** Colossal sandworm's wider hearing range. */
    private static final double COLOSSAL_HEARING = 64.0;

    private int timer;
    private int cooldown;
    private Vec3 wander;

    /** Where each player was at the last dormant-AI pass, to tell whether they moved. */
    private final Map<UUID, Vec3> heard = new HashMap<>();

    /** The colossal variant's boss bar — unused (stays null) for the regular worm. */
    private ServerBossEvent bossBar;

    public SandwormEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // With no physics and no gravity it passes through terrain; swim sets its height to the
        // heightmap by hand each step.
        this.noPhysics = true;
        this.setNoGravity(true);
        // Runs in the constructor, so colossal reads only the entity type, which is already set by
        // then.
        this.xpReward = colossal() ? 150 : 30;
    }

    /** Whether this is the bigger boss variant. */
    public boolean colossal() {
        return getType() == Fauna.COLOSSAL_SANDWORM.get();
    }

    private double hearing() {
        return colossal() ? COLOSSAL_HEARING : HEARING;
    }

    /** How long an emerged phase lasts — the colossal variant stays up longer, being the boss. */
    private int outTicks() {
        return colossal() ? 80 : OUT_TICKS;
    }

    public static AttributeSupplier.Builder createColossalAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.ATTACK_DAMAGE, 22.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ARMOR, 10.0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 90.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 6.0);
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        // No extra spawn conditions.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, HIDDEN);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    private void setPhase(int phase) {
        entityData.set(PHASE, phase);
        // The server resets timer here; the client resets its own copy in onSyncedDataUpdated, so
        // both count each phase from zero.
        timer = 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (PHASE.equals(key)) {
            timer = 0;
            // The hitbox depends on the phase.
            refreshDimensions();
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        if (phase() == HIDDEN || phase() == SINKING) {
            // The hitbox is flat while buried; the full size from the entity type applies only
            // while rising or out.
            return EntityDimensions.scalable(colossal() ? 3.0f : 1.0f, 0.3f);
        }
        return super.getDefaultDimensions(pose);
    }

    /** How far the worm has risen out of the sand, 0..1 — for the renderer and particles. */
    public float emerge(float partialTick) {
        float t = timer + partialTick;
        return switch (phase()) {
            case RISING -> Mth.clamp(t / RISE_TICKS, 0.0f, 1.0f);
            case OUT -> 1.0f;
            case SINKING -> Mth.clamp(1.0f - t / SINK_TICKS, 0.0f, 1.0f);
            default -> 0.0f;
        };
    }

    @Override
    public void tick() {
        // Set again on every tick so it stays true even if something else turns it off.
        noPhysics = true;
        super.tick();
        // Movement is done by setting the position directly.
        setDeltaMovement(Vec3.ZERO);

        if (level().isClientSide) {
            timer++;
            BlockState ground = level().getBlockState(blockPosition().below());
            // Rising and sinking throw up the ground; a buried worm throws a little only while moving.
            boolean moving = Math.abs(getX() - xo) + Math.abs(getZ() - zo) > 0.01;
            int n = phase() == RISING || phase() == SINKING ? 8
                    : phase() == HIDDEN && moving ? 2 : 0;
            double spread = 2.5;
            if (colossal()) {
                n *= 5;
                spread = 8.0;
            }
            if (!ground.isAir()) {
                for (int i = 0; i < n; i++) {
                    level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            getX() + (random.nextDouble() - 0.5) * spread,
                            getY() + 0.1,
                            getZ() + (random.nextDouble() - 0.5) * spread,
                            0.0,
                            colossal() ? 0.6 : 0.25,
                            0.0);
                }
            }
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        timer++;
        if (colossal()) {
            updateBossBar();
        }

        switch (phase()) {
            case HIDDEN -> swim();

            case RISING -> {
                // Bites once on tick 8 of the 12-tick rise, before it is fully out.
                if (timer == 8) {
                    bite();
                }
                if (timer >= RISE_TICKS) {
                    setPhase(OUT);
                }
            }

            case OUT -> {
                LivingEntity target = getTarget();
                if (target != null) {
                    getLookControl().setLookAt(target);
                }
                // The colossal variant's reach is wider, matching its bigger hitbox.
                double reach = colossal() ? 7.0 : 3.0;
                // Bites at most once a second while out, only when the target stands within reach.
                if (timer % 20 == 0 && target != null && target.distanceToSqr(this) < reach * reach) {
                    bite();
                }
                if (timer >= outTicks()) {
                    setPhase(SINKING);
                }
            }

            // Sinking back under.
            default -> {
                if (timer >= SINK_TICKS) {
                    setPhase(HIDDEN);
                    // After it fully sinks, 80 ticks pass before it can rise again; the count runs
                    // down only inside swim.
                    cooldown = 80;
                }
            }
        }
    }

    /** Hunts moving players under the ground, or wanders when it hears none. */
    private void swim() {
        if (cooldown > 0) {
            cooldown--;
        }

        // The candidate is the nearest player moving on the ground. If there is none, it wanders.
        // A player that is still, sneaking or airborne is not noticed no matter how close it is.
        Player prey = null;
        double best = hearing() * hearing();
        for (Player p : level().players()) {
            if (p.isCreative() || p.isSpectator() || !p.isAlive()) {
                continue;
            }
            double d = p.distanceToSqr(this);
            // put returns the position from the previous pass, so a player seen for the first time
            // is never heard on that pass.
            Vec3 last = heard.put(p.getUUID(), p.position());
            // A sneaking player is not heard.
            boolean noisy = last != null && last.distanceToSqr(p.position()) > 0.003 && !p.isShiftKeyDown()
                    && p.onGround();
            if (noisy && d < best) {
                best = d;
                prey = p;
            }
        }

        Vec3 goal;
        double speed;
        if (prey != null) {
            setTarget(prey);
            goal = prey.position();
            speed = colossal() ? 0.42 : 0.32;
            // Distant rumble of a massive worm.
            if (colossal() && random.nextInt(25) == 0) {
                playSound(SoundEvents.WARDEN_EMERGE, 3.0f, 0.35f);
            }
            // Right beneath a moving player — come up.
            if (Math.sqrt(best) < (colossal() ? 4.0 : 2.0) && cooldown == 0) {
                setPhase(RISING);
                playSound(SoundEvents.WARDEN_EMERGE, colossal() ? 6.0f : 2.0f, colossal() ? 0.4f : 0.7f);
                return;
            }
        } else {
            if (wander == null || wander.distanceToSqr(position()) < 4.0 || random.nextInt(200) == 0) {
                double w = colossal() ? 96.0 : 32.0;
                wander = position()
                        .add((random.nextDouble() - 0.5) * w, 0.0, (random.nextDouble() - 0.5) * w);
            }
            goal = wander;
            speed = 0.08;
        }

        // Moves on the horizontal plane and stays at the ground's surface.
        Vec3 d = new Vec3(goal.x - getX(), 0.0, goal.z - getZ());
        double len = d.length();
        if (len < 1.0e-3) {
            return;
        }
        // The step is cut to the remaining distance, so the worm never overshoots its goal.
        Vec3 step = d.scale(Math.min(speed, len) / len);

        double nx = getX() + step.x;
        double nz = getZ() + step.z;
        // Leaves are skipped so the worm follows the ground under trees rather than the canopy.
        int ny = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(nx), Mth.floor(nz));
        // It won't move onto fluids or over empty columns; it picks a new wander target instead.
        BlockState floor = level().getBlockState(BlockPos.containing(nx, ny - 1, nz));
        // The block checked is the one under the new surface; a fluid or air floor cancels this
        // step.
        if (!floor.getFluidState().isEmpty() || floor.isAir()) {
            wander = null;
            return;
        }
        // Here the angle is atan2 of z over x, less 90 degrees, which gives the same yaw as the
        // usual formula.
        setYRot((float) (Mth.atan2(step.z, step.x) * 57.2957763671875) - 90.0f);
        yBodyRot = getYRot();
        setPos(nx, ny, nz);

        if (prey != null && random.nextInt(30) == 0) {
            playSound(SoundEvents.SAND_BREAK, 1.5f, 0.5f);
        }
    }

    private void bite() {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The colossal boss bites a much wider area and shoves harder too.
        AABB area = colossal()
                ? getBoundingBox().inflate(6.5, 6.0, 6.5)
                : getBoundingBox().inflate(2.5, 3.0, 2.5);
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, area, e -> e != this && e.isAlive())) {
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
                continue;
            }
            if (e.hurt(damageSources().mobAttack(this), damage)) {
                Vec3 away = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                // Only sideways push; a target right on the center gets no sideways push and is
                // only lifted.
                away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize().scale(colossal() ? 1.2 : 0.6);
                e.push(away.x, colossal() ? 1.3 : 0.7, away.z);
                e.hurtMarked = true;
            }
        }
        playSound(SoundEvents.RAVAGER_ATTACK, colossal() ? 5.0f : 2.0f, colossal() ? 0.35f : 0.6f);
    }

    /** Keeps the colossal variant's boss bar in step with its health and visibility. */
    private void updateBossBar() {
        // Boss bars live only on the server.
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        if (bossBar == null) {
            bossBar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.NOTCHED_10);
        }
        // Progress runs from 0 to 1, the health fraction.
        bossBar.setProgress(getHealth() / getMaxHealth());
        // The bar is shown only while the boss is not hidden.
        if (phase() == HIDDEN) {
            // Removing everyone each hidden tick hides the bar; those within 96 blocks are added
            // again once it surfaces.
            bossBar.removeAllPlayers();
            return;
        }
        for (ServerPlayer p : sl.players()) {
            if (p.distanceToSqr(this) < 96.0 * 96.0) {
                bossBar.addPlayer(p);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Clears the bar on removal so it does not linger on player screens.
        if (bossBar != null) {
            bossBar.removeAllPlayers();
        }
        super.remove(reason);
    }

    // Hidden or sinking, it can't be hurt.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage types tagged to bypass invulnerability still get through, so such kills keep
        // working while it is buried.
        if ((phase() == HIDDEN || phase() == SINKING) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
        // Does not shove other entities.
    }

    /** Only targetable while rising or out of the ground. */
    @Override
    public boolean isPickable() {
        return phase() == RISING || phase() == OUT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Silent unless fully out of the ground.
        return phase() == OUT ? SoundEvents.RAVAGER_AMBIENT : null;
    }
}
