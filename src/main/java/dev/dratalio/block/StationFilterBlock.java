/*
 * Defines a block with a boolean lit state and a block entity. Using it with an empty hand asks
 * StationFilters for the status at its position and shows that status to the player as a coloured
 * action-bar message, adding the filter's volume when the status is active.
 */
package dev.dratalio.block;

import com.mojang.serialization.MapCodec;

import dev.dratalio.space.StationFilters;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Station filter block. Using it reports the filter's current status to the player.
 */
public class StationFilterBlock extends Block implements EntityBlock {
    public static final MapCodec<StationFilterBlock> CODEC = simpleCodec(StationFilterBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public StationFilterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every placed block starts unlit. LIT must be added in createBlockStateDefinition, or
        // this setValue would throw.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StationFilterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server looks up the status and sends the message. The client side just reports
        // success so the hand swings.
        if (!level.isClientSide) {
            var status = StationFilters.status(level, pos);
            // The key follows the enum constant, so ACTIVE gives message.dratalio.filter.active
            // and each status needs its own translation entry.
            var key = "message.dratalio.filter." + status.name().toLowerCase(Locale.ROOT);
            // Only the active message receives the volume as a translation argument and is aqua.
            // Pending is gray, and every other status is gold.
            Component message = status == StationFilters.Status.ACTIVE
                    ? Component.translatable(key, StationFilters.volume(level, pos)).withStyle(ChatFormatting.AQUA)
                    : Component.translatable(key).withStyle(status == StationFilters.Status.PENDING ? ChatFormatting.GRAY : ChatFormatting.GOLD);
            player.displayClientMessage(message, true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
