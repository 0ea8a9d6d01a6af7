// Stand-in for net.neoforged.neoforge.event.level.BlockEvent (NeoForge 21.1): events about a block:
// broken by a player, placed by an entity (both posted by ENTITY), neighbours notified (posted by WORLD).
package net.neoforged.neoforge.event.level;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        /**
         * placedAgainst is dropped here; NeoForge offers it as getPlacedAgainst.
         */
        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity) {
            super(level, pos, placed);
            this.entity = entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

        public Entity getEntity() {
            return entity;
        }
    }

    public static class NeighborNotifyEvent extends BlockEvent implements ICancellableEvent {
        /**
         * The notified sides and the redstone flag are dropped; NeoForge returns them from
         * getNotifiedSides and getForceRedstoneUpdate.
         */
        public NeighborNotifyEvent(Level level, BlockPos pos, BlockState state, EnumSet<Direction> notifiedSides, boolean forceRedstoneUpdate) {
            super(level, pos, state);
        }
    }
}
