package dev.dratalio.jump;

import dev.dratalio.block.JumpTerminalBlock;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.space.PlanetDef;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The shuttle terminal: a smaller, slower variant of the jump terminal that can be upgraded into
 * a full jump terminal.
 */
public final class Shuttle {
    /**
     * Shuttle ship size in blocks. Only the values are shown here.
     */
    public static final int LENGTH = 10;
    public static final int WIDTH = 5;
    public static final int HEIGHT = 5;
    /**
     * Speed factor of a shuttle.
     */
    public static final double SPEED = 0.5;

    /** Resources that make a planet worth a shuttle trip. */
    public static final List<String> RESOURCES = List.of("feramium", "frimase", "brasille");

    /** The home planet, always worth a trip. */
    public static final String HOME = "terra";

    private Shuttle() {
    }

    /** Whether the block is a shuttle terminal. */
    public static boolean is(BlockState state) {
        return state.is(DratalioBlocks.SHUTTLE_TERMINAL.get());
    }

    /** The same answer, asked of the terminal's block entity. */
    public static boolean is(JumpTerminalBlockEntity terminal) {
        return is(terminal.getBlockState());
    }

    /** Whether {@code planet} is home or has one of the {@link #RESOURCES}. */
    public static boolean useful(PlanetDef planet) {
        if (planet.id().equals(HOME)) return true;
        for (String r : planet.resources()) {
            if (RESOURCES.contains(r)) return true;
        }
        return false;
    }

    /** The planet's resources that are among the {@link #RESOURCES}, in the planet's order. */
    public static List<String> resources(PlanetDef planet) {
        return planet.resources().stream().filter(RESOURCES::contains).toList();
    }

    /**
     * Turns a shuttle terminal into a jump terminal. Refused while the ship is jumping, busy or in
     * flight. The terminal's data is carried over, and the shuttle terminal item is given back
     * outside creative mode.
     */
    public static boolean upgrade(Player player, ServerLevel level, BlockPos pos, ItemStack stack) {
        // Returns true whenever the click was handled, even when it was refused; false means this
        // is not a shuttle terminal.
        BlockState old = level.getBlockState(pos);
        if (!(old.is(DratalioBlocks.SHUTTLE_TERMINAL.get()))
                || !(level.getBlockEntity(pos) instanceof JumpTerminalBlockEntity terminal)) {
            return false;
        }
        // Refused even while cruising, unlike plan editing, because swapping the block would drop
        // the live flight state.
        if (JumpDrive.isActive(level, pos) || ShipFlight.busy(level, pos) || ShipFlight.shipAt(level, pos) != null) {
            player.displayClientMessage(Component.translatable("message.dratalio.shuttle.busy").withStyle(ChatFormatting.RED), true);
            return true;
        }
        // Data is saved before setBlock, because replacing the block removes the old block entity.
        CompoundTag data = terminal.saveWithoutMetadata(level.registryAccess());
        BlockState next = DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState()
                .setValue(JumpTerminalBlock.FACING, old.getValue(JumpTerminalBlock.FACING));
        level.setBlock(pos, next, 3);
        if (level.getBlockEntity(pos) instanceof JumpTerminalBlockEntity upgraded) {
            // The new block entity then takes over the plan and the other saved data.
            upgraded.loadWithComponents(data, level.registryAccess());
            upgraded.setChanged();
            // Flags 3 update neighbours and send the change to clients, so the screen reflects the
            // loaded data.
            level.sendBlockUpdated(pos, next, next, 3);
        }
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            ItemStack back = new ItemStack(DratalioBlocks.SHUTTLE_TERMINAL_ITEM.get());
            // When the inventory is full the item is dropped at the player instead.
            if (!player.getInventory().add(back)) player.drop(back, false);
        }
        // Refreshed so ship tracking picks up the new block.
        ShipLife.refresh(level, pos);
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1.4f);
        player.displayClientMessage(
                Component.translatable("message.dratalio.shuttle.upgraded").withStyle(ChatFormatting.GOLD), false);
        return true;
    }
}
