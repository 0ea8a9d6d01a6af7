package dev.dratalio.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Wassonite, the glowing crystal block. Its light, sound and tool requirement all come from the
 * properties given at registration.
 */
public class WassoniteBlock extends Block {

    public WassoniteBlock(BlockBehaviour.Properties properties) {
        // Adds no behaviour to Block; everything is in the properties.
        super(properties);
    }
}
