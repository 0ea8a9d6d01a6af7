// Stand-in for net.minecraft.world.entity.Mob (Minecraft 1.21.1): a living entity with its own
// server AI step (customServerAiStep), a target, a look control, no-AI and persistence flags,
// ambient sounds, despawning (peaceful, or far from every player) and the base spawn rule.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public abstract class Mob extends LivingEntity {
    protected int xpReward;
    protected final LookControl lookControl;
    private LivingEntity target;
    private boolean noAi;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        // Vanilla also adds attack knockback here; this stub adds only follow range to the living
        // set.
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        return reason == MobSpawnType.SPAWNER || level.getBlockState(below).isValidSpawn(level, below, type);
    }

    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        return true;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !noAi;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            SoundEvent sound = getAmbientSound();
            if (sound != null) {
                playSound(sound, getSoundVolume(), getVoicePitch());
            }
        }
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide) {
            checkDespawn();
            if (isRemoved()) {
                return;
            }
        }
        super.aiStep();
    }

    @Override
    protected void serverAiStep() {
        // Vanilla also runs sensing, the goal selectors, navigation and the move and jump controls
        // in this step; this stub runs only the custom step and the look control.
        customServerAiStep();
        lookControl.tick();
    }

    protected void customServerAiStep() {
    }

    /** Leaves on peaceful when it should, or when no player is within 128 blocks. */
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        // Unlike vanilla, persistence is never checked, and idle mobs beyond 32 blocks never
        // despawn at random; only the 128-block cutoff applies.
        Player nearest = level().getNearestPlayer(this, -1.0);
        if (nearest != null) {
            double d = nearest.distanceToSqr(this);
            if (d > 128.0 * 128.0 && removeWhenFarAway(d)) {
                discard();
            }
        }
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
