package dev.dratalio.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The alien plants (velune sprouts, glowshroom, quasi cluster, ember bloom, rime blossom, sporecap).
 * No collision, instant breaking, the random XZ offset and the piston behaviour all come from the
 * properties given at registration.
 */
public class ExoticPlantBlock extends Block {

    public ExoticPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
