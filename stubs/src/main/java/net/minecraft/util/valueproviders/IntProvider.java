// Stand-in for net.minecraft.util.valueproviders.IntProvider (Minecraft 1.21.1): an int drawn from a
// distribution. JSON: a plain int (constant), {"type": "minecraft:constant", "value": n} or
// {"type": "minecraft:uniform", "min_inclusive": a, "max_inclusive": b}.
package net.minecraft.util.valueproviders;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IntProvider {
    private static final MapCodec<ConstantInt> CONSTANT =
            Codec.INT.fieldOf("value").xmap(ConstantInt::of, ConstantInt::getValue);
    private static final MapCodec<UniformInt> UNIFORM = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("min_inclusive").forGetter(UniformInt::getMinValue),
            Codec.INT.fieldOf("max_inclusive").forGetter(UniformInt::getMaxValue)
    ).apply(i, UniformInt::of));

    public static final Codec<IntProvider> CODEC = new Codec<>() {
        public <T> DataResult<Pair<IntProvider, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Number> number = ops.getNumberValue(input);
            if (number.isSuccess()) return DataResult.success(Pair.of(ConstantInt.of(number.getOrThrow().intValue()), input));
            return ops.getMapValues(input).flatMap(map -> {
                T type = map.get("type");
                String name = type == null ? "" : ops.getStringValue(type).result().orElse("");
                // Only constant and uniform are known here; Minecraft 1.21.1 also reads
                // biased_to_bottom, clamped, clamped_normal and weighted_list providers, which
                // this stub reports as unknown.
                return switch (name) {
                    case "minecraft:constant", "constant" -> CONSTANT.decode(ops, map).map(p -> (IntProvider) p);
                    case "minecraft:uniform", "uniform" -> UNIFORM.decode(ops, map).flatMap(u -> u.getMinValue() <= u.getMaxValue()
                            ? DataResult.success((IntProvider) u)
                            : DataResult.error(() -> "Max must be at least min, min_inclusive: " + u.getMinValue() + ", max_inclusive: " + u.getMaxValue()));
                    default -> DataResult.error(() -> "Unknown int provider type: " + name);
                };
            }).map(p -> Pair.of(p, input));
        }

        public <T> DataResult<T> encode(IntProvider input, DynamicOps<T> ops, T prefix) {
            if (input instanceof ConstantInt c) return DataResult.success(ops.createInt(c.getValue()));
            Map<String, T> map = new LinkedHashMap<>();
            map.put("type", ops.createString("minecraft:uniform"));
            return UNIFORM.encode((UniformInt) input, ops, map).map(ops::createMap);
        }
    };

    /** The codec of providers whose values stay within [min, max]. */
    public static Codec<IntProvider> codec(int min, int max) {
        return CODEC.comapFlatMap(p -> p.getMinValue() < min ? DataResult.error(() -> "Value provider too low: " + min + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : p.getMaxValue() > max ? DataResult.error(() -> "Value provider too high: " + max + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : DataResult.success(p), p -> p);
    }

    public abstract int sample(RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}
