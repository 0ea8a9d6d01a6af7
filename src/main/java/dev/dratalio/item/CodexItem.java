package dev.dratalio.item;

import dev.dratalio.client.CodexClient;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The codex book. Using it opens the codex, as its key does. */
public class CodexItem extends Item {

    public CodexItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The codex is a client screen fed by the synced facts, so the server has nothing to do.
        if (level.isClientSide) CodexClient.open();
        // The stack is returned as it is, so nothing is used up. The client gets SUCCESS and
        // swings the arm, while the server gets CONSUME.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
