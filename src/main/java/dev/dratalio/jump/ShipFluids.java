/*
 * Watches block neighbour notifications on server levels and clears loose fluid flow in space. A
 * liquid source state is handed to `ShipPlan.fluidPlaced` in any dimension. A flowing liquid state
 * in a space dimension that lies outside a ship box or station room is queued in `PENDING` under
 * its dimension. At the end of that level's tick the queue is drained, and each loaded position
 * that still flows and is still outside a retained area becomes air.
 */
package dev.dratalio.jump;

import dev.dratalio.space.Planets;
import dev.dratalio.space.StationFilters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Fluids in space: placed source blocks are reported to `ShipPlan`, and flowing fluid outside
 *  a ship box or station room is cleared at the end of the level tick. */
@EventBusSubscriber(modid = "dratalio")
public final class ShipFluids {
    /**
     * Queues are kept per dimension, so each level's tick drains only its own positions; the set
     * absorbs repeat notifications for one block.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> PENDING = new HashMap<>();

    private ShipFluids() {}

    /** Inside a ship's box or a station room, where fluid is kept. */
    public static boolean retained(Level level, BlockPos pos) {
        return ShipLife.inShipBox(level, pos) || StationFilters.inRoom(level, pos);
    }

    /**
     * Requiring a `LiquidBlock` leaves out waterlogged blocks, whose fluid state isn't empty.
     */
    private static boolean flowing(BlockState st) {
        FluidState fs = st.getFluidState();
        return !fs.isEmpty() && !fs.isSource() && st.getBlock() instanceof LiquidBlock;
    }

    private static boolean source(BlockState st) {
        FluidState fs = st.getFluidState();
        return !fs.isEmpty() && fs.isSource() && st.getBlock() instanceof LiquidBlock;
    }

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // This is checked before the space test, so sources are reported in every dimension.
        if (source(event.getState())) {
            ShipPlan.fluidPlaced(level, event.getPos(), event.getState());
            return;
        }
        if (!flowing(event.getState())) return;
        // Only space dimensions clear loose flow.
        if (Planets.systemBySpace(level.dimension()) == null) return;
        if (retained(level, event.getPos())) return;
        PENDING.computeIfAbsent(level.dimension(), k -> new HashSet<>())
                .add(event.getPos().immutable());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Removing the entry drains the queue, so each queued position is handled at most once.
        Set<BlockPos> pending = PENDING.remove(level.dimension());
        if (pending == null) return;
        for (BlockPos p : pending) {
            if (!level.isLoaded(p)) continue;
            // Both conditions are checked again because the block may have changed between the
            // notification and this tick.
            if (flowing(level.getBlockState(p)) && !retained(level, p)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }
}
