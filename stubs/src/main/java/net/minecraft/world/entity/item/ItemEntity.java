// Stand-in for net.minecraft.world.entity.item.ItemEntity (Minecraft 1.21.1): a dropped stack. It
// falls, is picked up by a player standing on it once its delay is over, and vanishes after its
// lifespan.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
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

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        }
        moveBy(getDeltaMovement());
        // Vanilla instead scales ground speed by the block's friction times 0.98 and bounces a
        // falling item at half speed. A flat 0.5 is used here.
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.5 : 0.98));
        if (level().isClientSide) {
            return;
        }
        if (++age >= lifespan) {
            discard();
            return;
        }
        // Here the item's own tick drives pickup; in vanilla each player's tick touches nearby
        // items.
        if (pickupDelay == 0) {
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                playerTouch(p);
                if (isRemoved()) {
                    return;
                }
            }
        }
    }

    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay > 0 || player.isSpectator() || !player.isAlive()) {
            return;
        }
        // Unlike vanilla, there is no owner or target check and no pickup animation or stat.
        player.getInventory().add(item);
        if (item.isEmpty()) {
            discard();
        }
    }
}
