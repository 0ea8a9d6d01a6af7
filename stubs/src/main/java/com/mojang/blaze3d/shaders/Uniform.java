// Stand-in for com.mojang.blaze3d.shaders.Uniform (Minecraft 1.21.1): a shader uniform keeping the last values set.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private float[] values = new float[0];

    public Uniform(String name) {}

    public float[] values() {
        return values;
    }

    public void set(float x) { values = new float[] {x}; }

    public void set(float x, float y) { values = new float[] {x, y}; }

    public void set(float x, float y, float z) { values = new float[] {x, y, z}; }

    public void set(float x, float y, float z, float w) { values = new float[] {x, y, z, w}; }
}
