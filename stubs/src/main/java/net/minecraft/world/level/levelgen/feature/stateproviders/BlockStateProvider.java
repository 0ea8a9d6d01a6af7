// Stand-in for net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider (Minecraft
// 1.21.1): which block state a feature puts at a position. Only the simple provider (one state) exists here;
// its json is {"type": "minecraft:simple_state_provider", "state": {...}}.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockStateProvider {
    /**
     * Any "type" yields a simple provider here; the game dispatches on it.
     */
    public static final Codec<BlockStateProvider> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(p -> "minecraft:simple_state_provider"),
            BlockState.CODEC.fieldOf("state").forGetter(p -> ((SimpleStateProvider) p).state)
    ).apply(i, (type, state) -> new SimpleStateProvider(state)));

    public abstract BlockState getState(RandomSource random, BlockPos pos);
}
