// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.21.1): a living entity with a
// name, an inventory (hands and armour read from it), abilities, food, item cooldowns; it drops
// stacks as item entities. The server player and the client's mirror extend it.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    protected Inventory inventory = new Inventory(this);
    protected Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Only three attributes are added here. Minecraft's player also gets luck, interaction
        // ranges and mining speeds, among others.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED);
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    /** The server sends the abilities to the client here; the mirror copies them on its own. */
    public void onUpdateAbilities() {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide) {
            foodData.addExhaustion(exhaustion);
        }
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    @Override
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        foodData.eat(food);
        return super.eat(level, stack, food);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {
            }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only invulnerability is checked here. Minecraft's Player.hurt also scales mob damage by
        // difficulty: none on peaceful, half plus one (at most the full amount) on easy, and 1.5
        // times on hard.
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        return !abilities.flying && super.isPushable();
    }

    /** A player is moved by its client, never by this side's physics. */
    @Override
    public boolean isEffectiveAi() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // The food data is not ticked here. Minecraft's Player.tick ticks it on the server, which
        // heals or starves the player.
        cooldowns.tick();
    }

    /**
     * Hits the target with the held item: the attack damage attribute plus the item's attack damage
     * modifiers; on a hit the item's hurtEnemy runs (a weapon wears by one) and the target is
     * knocked back.
     */
    public void attack(Entity target) {
        ItemStack weapon = getMainHandItem();
        double damage = getAttributeValue(Attributes.ATTACK_DAMAGE);
        // There is no attack-cooldown scaling, critical hit or sweep here, unlike Minecraft's
        // Player.attack.
        for (ItemAttributeModifiers.Entry e : weapon.getItem().getDefaultAttributeModifiers().modifiers()) {
            if (e.attribute() == Attributes.ATTACK_DAMAGE
                    && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                damage += e.modifier().amount();
            }
        }
        if (!target.hurt(damageSources().playerAttack(this), (float) damage)) {
            return;
        }
        if (target instanceof LivingEntity living) {
            float yaw = getYRot() * ((float) Math.PI / 180.0F);
            // Every hit knocks back by a fixed 0.4. In Minecraft, a plain hit knocks back only
            // when sprinting or with a knockback bonus.
            living.knockback(0.4, Math.sin(yaw), -Math.cos(yaw));
            if (weapon.getItem().hurtEnemy(weapon, living, this)) {
                weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
            }
        }
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return drop(stack, false, includeThrower);
    }

    /** Throws the stack from the eyes, forward (or in a random direction); the level gets it on the server. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.isEmpty() || level().isClientSide) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (dropAround) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0, 0.1, 0));
        }
        level().addFreshEntity(item);
        return item;
    }
}
