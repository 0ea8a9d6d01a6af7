// Stand-in for net.minecraft.world.level.levelgen.placement.PlacedFeature (Minecraft 1.21.1): a configured
// feature and the placement modifiers that turn an origin into the positions it is placed at, as a
// data/<ns>/worldgen/placed_feature/*.json names them ({"feature": <configured feature id>, "placement": [...]}).
package net.minecraft.world.level.levelgen.placement;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    /** A modifier: {"type": <placement modifier type id>, ...its fields}. */
    private static final Codec<PlacementModifier> MODIFIER_CODEC = new Codec<>() {
        public <T> DataResult<Pair<PlacementModifier, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(map -> {
                String type = map.containsKey("type") ? ops.getStringValue(map.get("type")).result().orElse("") : "";
                ResourceLocation id = ResourceLocation.tryParse(type);
                if (id == null || !BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.containsKey(id)) return DataResult.error(() -> "Unknown placement modifier type: " + type);
                return BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.get(id).codec().decode(ops, map).map(m -> (PlacementModifier) m);
            }).map(m -> Pair.of(m, input));
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(PlacementModifier input, DynamicOps<T> ops, T prefix) {
            Map<String, T> map = new LinkedHashMap<>();
            map.put("type", ops.createString(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.getKey(input.type()).toString()));
            // The prefix argument is ignored here, unlike the game's dispatch codec.
            return ((MapCodec) input.type().codec()).encode(input, ops, map).map(m -> ops.createMap((Map<String, T>) m));
        }
    };

    /** The codec of placed features whose "feature" id names an entry of the given configured features. */
    public static Codec<PlacedFeature> codec(Registry<ConfiguredFeature<?, ?>> features) {
        Codec<Holder<ConfiguredFeature<?, ?>>> feature = ResourceLocation.CODEC.comapFlatMap(
                id -> features.getHolder(id).<DataResult<Holder<ConfiguredFeature<?, ?>>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown configured feature: " + id)),
                h -> h.unwrapKey().orElseThrow().location());
        return RecordCodecBuilder.create(i -> i.group(
                feature.fieldOf("feature").forGetter(PlacedFeature::feature),
                MODIFIER_CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::placement)
        ).apply(i, PlacedFeature::new));
    }

    /** Places the feature at every position the modifiers make of origin, in order; true when any placement did. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        PlacementContext context = new PlacementContext(level);
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier m : placement) positions = positions.flatMap(p -> m.getPositions(context, random, p));
        boolean placed = false;
        // toList() runs every modifier before any placement; the game places positions as the
        // stream yields them, so random draws interleave differently.
        for (BlockPos p : positions.toList()) placed |= feature.value().place(level, generator, random, p);
        return placed;
    }
}
