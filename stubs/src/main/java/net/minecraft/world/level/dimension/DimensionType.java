// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft 1.21.1): a dimension's height
// range, sky and effects, as read from its dimension_type json.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height,
                            ResourceLocation effectsLocation, float ambientLight) {

    /** The fields the game reads from a dimension_type json ("min_y", "height", "has_skylight" ...). */
    public static DimensionType fromJson(com.google.gson.JsonObject json) {
        OptionalLong fixed = json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty();
        return new DimensionType(fixed,
                json.get("has_skylight").getAsBoolean(),
                json.get("has_ceiling").getAsBoolean(),
                json.get("min_y").getAsInt(),
                json.get("height").getAsInt(),
                json.has("effects") ? ResourceLocation.parse(json.get("effects").getAsString()) : BuiltinDimensionTypes.OVERWORLD_EFFECTS,
                json.has("ambient_light") ? json.get("ambient_light").getAsFloat() : 0.0F);
    }

    /** Fraction of the day (0 at noon, 0.5 at midnight), from the level's day time or the fixed time. */
    public float timeOfDay(long dayTime) {
        // Linear in the time here; the game bends this fraction with a cosine.
        double t = fixedTime.orElse(dayTime) / 24000.0 - 0.25;
        return (float) (t - Math.floor(t));
    }
}
