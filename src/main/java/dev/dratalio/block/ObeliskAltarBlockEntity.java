package dev.dratalio.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the obelisk altar; holds no state. */
public class ObeliskAltarBlockEntity extends BlockEntity {
    /**
     * No state, so nothing is saved or synced.
     */
    public ObeliskAltarBlockEntity(BlockPos pos, BlockState state) {
        super(DratalioBlocks.OBELISK_ALTAR_ENTITY.get(), pos, state);
    }
}
