package dev.dratalio.block;

import com.mojang.serialization.MapCodec;

import dev.dratalio.DratalioSounds;
import dev.dratalio.client.PrinterScreen;
import dev.dratalio.print.MatterPrinting;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
 * The Matter Printer. Using it opens the printer's screen; the jobs themselves are run by
 * {@link MatterPrinting}. The block is woken by a scheduled tick when a job should be done, and
 * drops what it holds when broken.
 */
public class MatterPrinterBlock extends Block implements EntityBlock {
    public static final MapCodec<MatterPrinterBlock> CODEC = simpleCodec(MatterPrinterBlock::new);

    public MatterPrinterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MatterPrinterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The screen is client-only. It asks the server for a status refresh as it opens, so the
        // server needs no action here.
        if (level.isClientSide) Client.open(pos);
        // SUCCESS on the client, CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick for a missing or idle printer is ignored.
        if (!(level.getBlockEntity(pos) instanceof MatterPrinterBlockEntity printer) || !printer.busy()) return;
        long now = level.getGameTime();
        // Decided by game time, so a tick that arrives late still counts as done.
        if (printer.ready(now)) {
            // The result waits in the printer until someone collects it.
            level.playSound(null, pos, DratalioSounds.PRINTER_DONE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        } else {
            // Woken early: a cancelled job's tick was still pending when the current job started,
            // and the level keeps one tick per block, so it waits again for the rest of this job.
            level.scheduleTick(pos, this, printer.remaining(now));
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Working hum, now and then (display ticks reach a block at random), while a job runs.
        if (!(level.getBlockEntity(pos) instanceof MatterPrinterBlockEntity printer)
                || !printer.busy() || printer.ready(level.getGameTime())) return;
        // A local sound, heard only by this client, at half volume; false plays it without
        // distance delay.
        level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                DratalioSounds.PRINTER_WORK.get(), SoundSource.BLOCKS, 0.5F, 1.0F, false);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real removal drops the job, not a change to another state of this block. The
        // block entity is still there until super removes it.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl
                && level.getBlockEntity(pos) instanceof MatterPrinterBlockEntity printer) {
            // Only the server drops items; the client would only see copies.
            MatterPrinting.dropContents(sl, pos, printer);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Kept apart so the client classes are only loaded (and checked) when a client opens the
     * screen, never on a dedicated server.
     */
    private static final class Client {
        static void open(BlockPos pos) {
            // Reached only from the client branch of useWithoutItem.
            Minecraft.getInstance().setScreen(new PrinterScreen(pos));
        }
    }
}
