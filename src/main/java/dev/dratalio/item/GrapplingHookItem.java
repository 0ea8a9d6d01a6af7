package dev.dratalio.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The grappling hook. Using it throws a hook along the player's look; a player has one hook at a
 * time, so a new throw takes the old hook back. The pull works only while this item is in hand.
 */
public class GrapplingHookItem extends Item {

    /** Ticks between throws. */
    private static final int COOLDOWN = 10;

    public GrapplingHookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            // Finds only this player's hooks, within the hook's range plus two blocks, and
            // releases them before the new hook is added, so each player has at most one hook out.
            for (GrappleHookEntity old : level.getEntitiesOfClass(GrappleHookEntity.class,
                    player.getBoundingBox().inflate(GrappleHookEntity.RANGE + 2), h -> h.owner() == player)) {
                old.release();
            }
            level.addFreshEntity(new GrappleHookEntity(level, player));
            // Each throw wears the hook by one point.
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
        }
        // Applied on client and server alike, outside the server-only block, so both sides hold
        // off the next throw for 10 ticks.
        player.getCooldowns().addCooldown(this, COOLDOWN);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
