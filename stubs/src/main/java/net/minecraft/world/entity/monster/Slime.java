// Stand-in for net.minecraft.world.entity.monster.Slime (Minecraft 1.21.1): a mob with a synced
// size that scales its box and health; a slime bigger than the smallest hurts players it touches.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private static final EntityDataAccessor<Integer> ID_SIZE =
            SynchedEntityData.defineId(Slime.class, EntityDataSerializers.INT);

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ID_SIZE, 1);
    }

    public int getSize() {
        return entityData.get(ID_SIZE);
    }

    public void setSize(int size, boolean resetHealth) {
        // Unlike Minecraft's Slime, setting the size here does not also set movement speed.
        int s = Mth.clamp(size, 1, 127);
        entityData.set(ID_SIZE, s);
        refreshDimensions();
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(s * s);
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(s);
        }
        if (resetHealth) {
            setHealth(getMaxHealth());
        }
        xpReward = s;
    }

    public boolean isTiny() {
        return getSize() <= 1;
    }

    protected boolean isDealsDamage() {
        return !isTiny() && isEffectiveAi();
    }

    protected float getAttackDamage() {
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        return damage == null ? getSize() : (float) damage.getValue();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return super.getDefaultDimensions(pose).scale(getSize());
    }

    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        if (isDealsDamage()) {
            // Minecraft hurts players through playerTouch when they collide. Here, each server AI
            // step hurts every player inside the box grown by 0.2.
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(0.2))) {
                dealDamage(p);
            }
        }
    }

    protected void dealDamage(net.minecraft.world.entity.LivingEntity target) {
        if (isAlive() && target.isAlive() && !(target instanceof Player p && (p.isCreative() || p.isSpectator()))
                && hasLineOfSight(target)) {
            target.hurt(damageSources().mobAttack(this), getAttackDamage());
        }
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.HOSTILE;
    }
}
