// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.21.1): an entity with health,
// attributes (from its type's DefaultAttributes), effects and equipment. Damage posts
// LivingIncomingDamageEvent first, then takes the (possibly changed) amount off the health.
// Movement: entities that run their own AI (not server-side players, whose client moves them)
// apply their motion each tick with gravity and drag.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int invulnerableTime;
    protected float lastHurt;
    public int deathTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // ---- health and damage ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isBaby() {
        return false;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(this, source, amount);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return false;
        }
        amount = event.getAmount();
        if (amount <= 0) {
            return false;
        }
        // Just after a hit (the first half of 20 ticks) only damage above that hit's counts.
        float taken = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            taken = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        // The amount comes straight off health; vanilla first lowers it by armour, toughness,
        // resistance and absorption, and applies knockback from the attacker.
        setHealth(health - taken);
        if (isDeadOrDying()) {
            die(source);
        } else {
            SoundEvent sound = getHurtSound(source);
            if (sound != null) {
                playSound(sound, getSoundVolume(), getVoicePitch());
            }
        }
        return true;
    }

    /**
     * This only plays the death sound; vanilla also posts the death event, drops loot and
     * experience, and marks the entity dead.
     */
    public void die(DamageSource source) {
        SoundEvent sound = getDeathSound();
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0) {
            Vec3 dir = new Vec3(x, 0, z).normalize().scale(strength);
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x / 2.0 - dir.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y,
                    v.z / 2.0 - dir.z);
            hasImpulse = true;
        }
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    /**
     * This ignores isBaby; vanilla centres a baby's pitch on 1.5 instead of 1.0.
     */
    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /**
     * The instance is stored or merged with no checks; vanilla first asks whether the entity can
     * be affected, posts its effect events and applies the effect's attribute modifiers.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), new MobEffectInstance(effect));
            return true;
        }
        return old.update(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    protected void tickEffects() {
        activeEffects.values().removeIf(e -> !e.tick());
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    // ---- using items (eating) ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedHand = hand;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void updatingUsingItem() {
        if (isUsingItem()) {
            if (getItemInHand(usedHand) != useItem) {
                stopUsingItem();
            } else if (--useItemRemaining <= 0 && !level().isClientSide) {
                ItemStack result = useItem.finishUsingItem(level(), this);
                if (result != useItem) {
                    setItemInHand(usedHand, result);
                }
                stopUsingItem();
            }
        }
    }

    /** Applies the food's effects (each with its chance) and takes one from the stack. */
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        // No eating sound is played, unlike vanilla.
        for (FoodProperties.PossibleEffect e : food.effects()) {
            if (random.nextFloat() < e.probability()) {
                addEffect(e.effect());
            }
        }
        stack.consume(1, this);
        return stack;
    }

    // ---- looks ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    /** A clear line from eye to eye (blocks only). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) {
            return false;
        }
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    // ---- ticking ----

    /** Air: lost with the eyes in water (drowning at -20), else won back; frozen ticks thaw, and a fully frozen entity that can freeze is hurt every 2 s. */
    @Override
    public void baseTick() {
        super.baseTick();
        if (!isAlive() || level().isClientSide) {
            return;
        }
        // Water breathing, respiration and canBreatheUnderwater are not checked, so every entity
        // loses air in water, unlike vanilla.
        if (level().getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(FluidTags.WATER)) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                hurt(damageSources().drown(), 2.0F);
            }
        } else if (getAirSupply() < 300) {
            setAirSupply(Math.min(300, getAirSupply() + 4));
        }
        setTicksFrozen(Math.max(0, getTicksFrozen() - 2));
        if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) {
            hurt(damageSources().freeze(), 1.0F);
        }
    }

    @Override
    public boolean canFreeze() {
        return !isSpectator();
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (!level().isClientSide) {
            tickEffects();
        }
        if (getY() < level().getMinBuildHeight() - 64) {
            hurt(damageSources().fellOutOfWorld(), 4.0F);
        }
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        updatingUsingItem();
        aiStep();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !(this instanceof net.minecraft.world.entity.player.Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Whether this side runs the entity's movement (false for a server player: its client does). */
    public boolean isEffectiveAi() {
        return !level().isClientSide;
    }

    public void aiStep() {
        if (isEffectiveAi()) {
            serverAiStep();
            travel(Vec3.ZERO);
            pushEntities();
        }
    }

    protected void serverAiStep() {
    }

    /** Applies the motion, then gravity and drag, and fall damage on landing. */
    public void travel(Vec3 input) {
        // The input vector is ignored, so speed attributes never move the entity; vanilla turns
        // the input into motion and takes friction from the block underneath.
        Vec3 motion = getDeltaMovement();
        double startY = getY();
        moveBy(motion);
        updateFall(getY() - startY);
        motion = getDeltaMovement();
        double gravity = isNoGravity() ? 0.0 : getGravity();
        double friction = onGround() ? 0.546 : 0.91;
        setDeltaMovement(motion.x * friction, (motion.y - gravity) * 0.98, motion.z * friction);
    }

    /** Counts a fall by the height dropped; landing hurts by the fall (slow falling cancels it). */
    protected void updateFall(double dy) {
        if (hasEffect(MobEffects.SLOW_FALLING)) {
            fallDistance = 0;
        } else if (!onGround() && dy < 0) {
            fallDistance -= (float) dy;
        } else if (onGround()) {
            if (fallDistance > 0) {
                causeFallDamage(fallDistance, (float) getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER),
                        damageSources().fall());
            }
            fallDistance = 0;
        }
    }

    /** The gravity attribute; slow falling caps it at 0.01 while falling. */
    protected double getGravity() {
        double g = getAttributeValue(Attributes.GRAVITY);
        return getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING) ? Math.min(g, 0.01) : g;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Jump boost does not lower the damage here, unlike vanilla, which subtracts the amplifier
        // plus one from the distance; no fall event is posted either.
        int damage = Mth.ceil((distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * multiplier);
        return damage > 0 && hurt(source, damage);
    }

    /**
     * This is empty, so living entities never push one another; vanilla pushes nearby pushable
     * entities.
     */
    protected void pushEntities() {
    }
}
