// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft 1.21.1): a server level's chunk
// source. Chunks are always loaded, so tickets are only kept; the generator and the random state report
// what the level holds (heights from its columns, a final density of 1 in a solid block and -1 elsewhere).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final List<Ticket> tickets = new ArrayList<>();

    ServerChunkCache(ServerLevel level, int seaLevel) {
        this.generator = new ChunkGenerator(level, seaLevel);
        this.randomState = new RandomState(new NoiseRouter(new BlockDensity(level)));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.add(new Ticket(type, pos, radius, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.remove(new Ticket(type, pos, radius, value));
    }

    /** The player moved: chunks around it would be sent; all are loaded already. */
    public void move(ServerPlayer player) {
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value) {
    }

    /** The level's terrain as a density: 1 inside a solid block (not air, no fluid), -1 elsewhere. */
    private record BlockDensity(ServerLevel level) implements DensityFunction {
        @Override
        public double compute(FunctionContext c) {
            BlockState s = level.getBlockState(new BlockPos(c.blockX(), c.blockY(), c.blockZ()));
            return !s.isAir() && s.getFluidState().isEmpty() ? 1.0 : -1.0;
        }

        @Override
        public double minValue() {
            return -1.0;
        }

        @Override
        public double maxValue() {
            return 1.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return KeyDispatchDataCodec.of(MapCodec.unit(this));
        }
    }
}
