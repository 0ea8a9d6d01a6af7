package dev.dratalio.block;

import com.mojang.serialization.MapCodec;

import dev.dratalio.client.StellarJukeboxScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The stellar jukebox. Using it opens its screen; the playback state lives in
 * {@link StellarJukeboxBlockEntity} and changes only through the screen's actions.
 */
public class StellarJukeboxBlock extends Block implements EntityBlock {
    public static final MapCodec<StellarJukeboxBlock> CODEC = simpleCodec(StellarJukeboxBlock::new);

    public StellarJukeboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each jukebox has its own block entity, so playback state is per block.
        return new StellarJukeboxBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The screen is client-only; the server has nothing to do until the screen sends an
        // action.
        if (level.isClientSide) StellarJukeboxScreen.open(pos);
        // SUCCESS on the client, CONSUME on the server, although the server changes nothing here.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
