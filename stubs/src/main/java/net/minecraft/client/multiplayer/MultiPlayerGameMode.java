// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft 1.21.1): the client's way to act. A
// use runs its client side first (on the ClientLevel, with the LocalPlayer), then, as the packet would, the server
// side through the mirrored ServerPlayer's game mode; the local player is synced afterwards.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Uses the hand on a block: RightClickBlock, the block (with then without the item), then the item. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = clientUseItemOn(player, hand, hit);
        ServerPlayer server = player.mirrored();
        server.gameMode.useItemOn(server, server.serverLevel(), server.getItemInHand(hand), hand, hit);
        minecraft.sync();
        return result;
    }

    private InteractionResult clientUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        // Spectators get PASS before RightClickBlock is posted, while the game gives them SUCCESS.
        if (player.isSpectator()) return InteractionResult.PASS;
        ClientLevel level = minecraft.level;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        ItemStack stack = player.getItemInHand(hand);
        PlayerInteractEvent.RightClickBlock event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        // The event's use-block and use-item settings are ignored and no onItemUseFirst runs,
        // unlike NeoForge.
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && holding)) {
            ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** Uses the held item (Item.use), client side then server side. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        // No RightClickItem event is posted, and the stack the holder returns never replaces the
        // one in the hand, unlike the game.
        if (!player.isSpectator() && !player.getCooldowns().isOnCooldown(stack.getItem())) {
            InteractionResultHolder<ItemStack> holder = stack.use(minecraft.level, player, hand);
            result = holder.getResult();
        }
        // The server side runs even for spectators, who in the game send nothing.
        ServerPlayer server = minecraft.player.mirrored();
        server.gameMode.useItem(server, server.serverLevel(), server.getItemInHand(hand), hand);
        minecraft.sync();
        return result;
    }
}
