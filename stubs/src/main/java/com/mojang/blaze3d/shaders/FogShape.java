// Stand-in for com.mojang.blaze3d.shaders.FogShape (Minecraft 1.21.1): the fog's shape.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
