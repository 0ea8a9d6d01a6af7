/*
 * Restricts the obelisk feature to the one chunk that holds the obelisk coordinates defined for
 * the current dimension. getPositions compares the chunk of the incoming position with the chunk
 * of those coordinates. On a match it yields a single position at the obelisk's x and z; other
 * chunks, and dimensions without an obelisk, yield nothing.
 */
package dev.dratalio.worldgen.feature;

import com.mojang.serialization.MapCodec;

import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.Planets;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Pins the obelisk feature to exactly the one chunk holding its plotted coordinates.
 */
public class ObeliskPlacement extends PlacementModifier {
    public static final ObeliskPlacement INSTANCE = new ObeliskPlacement();
    /**
     * The modifier has no settings, so the codec decodes to the shared instance.
     */
    public static final MapCodec<ObeliskPlacement> CODEC = MapCodec.unit(INSTANCE);

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        ObeliskDef def = Planets.obeliskIn(context.getLevel().getLevel().dimension());
        // Shifting right by 4 gives the chunk coordinate: x = 37 and x = 47 both give chunk 2.
        if (def != null && def.x() >> 4 == pos.getX() >> 4 && def.z() >> 4 == pos.getZ() >> 4) {
            // The incoming y is passed through, because the obelisk feature works out its own base
            // height from the terrain.
            return Stream.of(new BlockPos(def.x(), pos.getY(), def.z()));
        }
        return Stream.empty();
    }

    @Override
    public PlacementModifierType<?> type() {
        return DratalioFeatures.OBELISK_PLACEMENT.get();
    }
}
