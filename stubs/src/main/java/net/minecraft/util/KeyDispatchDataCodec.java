// Stand-in for net.minecraft.util.KeyDispatchDataCodec (Minecraft 1.21.1): the map codec of one type in
// a "type"-keyed dispatch (density functions and the like).
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
