// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementModifierType (Minecraft 1.21.1): the
// registered type of a placement modifier, i.e. its codec.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

public interface PlacementModifierType<P extends PlacementModifier> {
    MapCodec<P> codec();
}
