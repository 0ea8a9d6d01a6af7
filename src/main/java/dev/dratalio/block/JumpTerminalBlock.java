/*
 * Placing the block sets its horizontal FACING, and the terminal's cells and modules live in
 * JumpTerminalBlockEntity. A plain use opens the terminal screen on the client and calls
 * ShipBeacon.use on the server. useItemOn first decides whether the held stack is accepted. It
 * takes a jump cell while there is room, a radar or colour module not yet installed, any quantum
 * key, or a jump terminal item when the state is a shuttle. Anything else falls through to the
 * plain use. The server adds cells or modules itself, but hands the key to Quantum.insert and the
 * upgrade to Shuttle.upgrade.
 */
package dev.dratalio.block;

import com.mojang.serialization.MapCodec;

import dev.dratalio.client.JumpClient;
import dev.dratalio.flight.ShipBeacon;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.jump.Shuttle;
import dev.dratalio.quantum.Quantum;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The jump terminal (and the shuttle terminal, the same block class): its screen faces whoever
 * placed it, and the ship's bow is its back. Using it opens the terminal screen; jump cells,
 * modules, the quantum key and a jump terminal (to upgrade a shuttle) go in by using them on it.
 */
public class JumpTerminalBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * The codec rebuilds the block from its properties alone; FACING is carried by the block
     * state, not by the codec.
     */
    public static final MapCodec<JumpTerminalBlock> CODEC = simpleCodec(JumpTerminalBlock::new);

    public JumpTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; getStateForPlacement replaces it when a player places the
        // block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here, or setting it in the constructor and at placement would throw
        // for an unknown property.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The screen faces the placer, so the ship's bow points where the placer was looking.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JumpTerminalBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // With no terminal block entity at this position, the block does nothing and the use
        // passes on.
        if (!(level.getBlockEntity(pos) instanceof JumpTerminalBlockEntity terminal)) return InteractionResult.PASS;
        if (level.isClientSide) {
            JumpClient.openTerminal(pos);
            return InteractionResult.SUCCESS;
        }
        // The player opened it: this is where their ship lives now.
        if (player instanceof ServerPlayer sp) ShipBeacon.use(sp, (ServerLevel) level, pos, terminal);
        // CONSUME on the server, after the beacon has been set for this player.
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof JumpTerminalBlockEntity terminal)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Anything this terminal can't take falls through to the plain use, which opens the screen.
        boolean takes = stack.is(DratalioItems.JUMP_CELL.get()) && terminal.cells() < JumpTerminalBlockEntity.MAX_CELLS
                || stack.is(DratalioItems.TERMINAL_RADAR_MODULE.get()) && !terminal.radarModule()
                || stack.is(DratalioItems.TERMINAL_COLOR_MODULE.get()) && !terminal.colorModule()
                || stack.is(DratalioItems.QUANTUM_KEY.get())
                || stack.is(DratalioBlocks.JUMP_TERMINAL.get().asItem()) && Shuttle.is(state);
        if (!takes) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success; every change to the terminal and the stack happens on
        // the server.
        if (!(level instanceof ServerLevel server)) return ItemInteractionResult.SUCCESS;

        // In creative mode items are added without being taken from the stack.
        boolean creative = player.getAbilities().instabuild;
        if (stack.is(DratalioItems.JUMP_CELL.get())) {
            // As many cells as the terminal has room for.
            int n = Math.min(stack.getCount(), JumpTerminalBlockEntity.MAX_CELLS - terminal.cells());
            // At least one cell fits, because takes required cells below MAX_CELLS. Say the
            // terminal has room for 3 and the stack holds 5: then n is 3, and 2 stay in the hand.
            terminal.setCells(terminal.cells() + n);
            if (!creative) stack.shrink(n);
            say(player, Component.translatable("message.dratalio.terminal.cells",
                    terminal.cells(), JumpTerminalBlockEntity.MAX_CELLS));
        } else if (stack.is(DratalioItems.TERMINAL_RADAR_MODULE.get())) {
            // A module is only taken when it is not yet installed, so each install uses exactly
            // one item.
            terminal.installRadarModule();
            if (!creative) stack.shrink(1);
            say(player, Component.translatable("message.dratalio.terminal.radar_module"));
        } else if (stack.is(DratalioItems.TERMINAL_COLOR_MODULE.get())) {
            terminal.installColorModule();
            if (!creative) stack.shrink(1);
            say(player, Component.translatable("message.dratalio.terminal.color_module"));
        } else if (stack.is(DratalioItems.QUANTUM_KEY.get())) {
            // The key has its own rules and messages.
            Quantum.insert(player, server, pos, terminal, stack);
            return ItemInteractionResult.CONSUME;
        } else {
            // Only a jump terminal item used on a shuttle state reaches this branch, because takes
            // admitted nothing else.
            Shuttle.upgrade(player, server, pos, stack);
            return ItemInteractionResult.CONSUME;
        }
        // The sound plays only for cells and modules; the key and upgrade branches return before
        // it. A null player sends it to everyone nearby, the user included.
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1f, 1.4f);
        return ItemInteractionResult.CONSUME;
    }

    private static void say(Player player, MutableComponent message) {
        // True shows the message on the action bar rather than in chat.
        player.displayClientMessage(message.withStyle(ChatFormatting.AQUA), true);
    }
}
