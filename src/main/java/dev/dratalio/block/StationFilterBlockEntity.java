/*
 * Keeps StationFilters informed of this block's position. On a server level it tracks the position
 * when loaded and untracks it when removed. Client copies of the entity do neither.
 */
package dev.dratalio.block;

import dev.dratalio.space.StationFilters;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StationFilterBlockEntity extends BlockEntity {
    public StationFilterBlockEntity(BlockPos pos, BlockState state) {
        super(DratalioBlocks.STATION_FILTER_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) StationFilters.track(server, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel server) StationFilters.untrack(server, worldPosition);
    }
}
