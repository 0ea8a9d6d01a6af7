// Stand-in for net.minecraft.world.level.dimension.BuiltinDimensionTypes (Minecraft 1.21.1): the id of the
// overworld's sky effects.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

public final class BuiltinDimensionTypes {
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");

    private BuiltinDimensionTypes() {}
}
