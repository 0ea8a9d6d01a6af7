// Stand-in for net.minecraft.world.level.material.FogType (Minecraft 1.21.1): what the camera is in.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
