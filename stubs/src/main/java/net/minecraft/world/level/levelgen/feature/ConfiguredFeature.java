// Stand-in for net.minecraft.world.level.levelgen.feature.ConfiguredFeature (Minecraft 1.21.1): a feature with
// its settings, as a data/<ns>/worldgen/configured_feature/*.json names them ({"type": <feature id>, "config":
// {...}}); place() runs the feature with them.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** Dispatches on "type" through the registered features, each decoding its own "config". */
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = new Codec<>() {
        public <T> DataResult<Pair<ConfiguredFeature<?, ?>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(map -> {
                String type = map.containsKey("type") ? ops.getStringValue(map.get("type")).result().orElse("") : "";
                ResourceLocation id = ResourceLocation.tryParse(type);
                if (id == null || !BuiltInRegistries.FEATURE.containsKey(id)) return DataResult.error(() -> "Unknown feature type: " + type);
                return BuiltInRegistries.FEATURE.get(id).configuredCodec().decode(ops, map).map(c -> (ConfiguredFeature<?, ?>) c);
            }).map(c -> Pair.of(c, input));
        }

        // The prefix argument is ignored; the game's dispatch codec merges the encoded map into
        // it.
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(ConfiguredFeature<?, ?> input, DynamicOps<T> ops, T prefix) {
            Map<String, T> map = new LinkedHashMap<>();
            map.put("type", ops.createString(BuiltInRegistries.FEATURE.getKey(input.feature()).toString()));
            return ((Feature) input.feature()).configuredCodec().encode(input, ops, map).map(m -> ops.createMap((Map<String, T>) m));
        }
    };

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.place(config, level, generator, random, origin);
    }
}
