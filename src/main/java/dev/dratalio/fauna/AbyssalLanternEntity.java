/*
 * Defines a fish entity that cannot be caught in a bucket: it returns an empty bucket stack and
 * passes on every player interaction. It plays the cod's flop and death sounds; all other
 * behaviour comes from AbstractFish.
 */
package dev.dratalio.fauna;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Lanterne abyssale : poisson qui ne se met pas en seau et reprend les sons de la morue.
 */
public class AbyssalLanternEntity extends AbstractFish {

    public AbyssalLanternEntity(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }

    @Override
    public ItemStack getBucketItemStack() {
        return ItemStack.EMPTY; // pas de seau
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Returning PASS on every interaction skips the bucket handling of the parent class
        // entirely.
        return InteractionResult.PASS;
    }

    @Override
    protected SoundEvent getFlopSound() {
        // Same flop and death sounds as the cod.
        return SoundEvents.COD_FLOP;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.COD_DEATH;
    }
}
