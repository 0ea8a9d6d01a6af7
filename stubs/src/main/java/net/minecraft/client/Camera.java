// Stand-in for net.minecraft.client.Camera (Minecraft 1.21.1): the eye of a frame, placed at the camera entity's eyes
// with its look angles; gives its rotation and look/up/left vectors and the fluid it is in.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private BlockGetter level;
    private Entity entity;
    private boolean detached;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0f, 0f, 1f);
    private final Vector3f up = new Vector3f(0f, 1f, 0f);
    private final Vector3f left = new Vector3f(1f, 0f, 0f);

    /**
     * This stub ignores thirdPersonReverse and keeps a detached camera at the eyes, unlike
     * Minecraft, which turns the reversed view around and pulls a detached camera back.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.position = entity.getEyePosition(partialTick);
        setRotation(entity.getYRot(), entity.getXRot(), 0f);
    }

    public void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
        float deg = (float) Math.PI / 180f;
        rotation.rotationYXZ((float) Math.PI - yRot * deg, -xRot * deg, -roll * deg);
        rotation.transform(forwards.set(0f, 0f, -1f));
        rotation.transform(up.set(0f, 1f, 0f));
        rotation.transform(left.set(-1f, 0f, 0f));
    }

    public Vec3 getPosition() { return position; }

    public BlockPos getBlockPosition() { return BlockPos.containing(position); }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public float getRoll() { return roll; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    public Entity getEntity() { return entity; }

    public boolean isDetached() { return detached; }

    /** Water when the eye is in a fluid (the stand-in's fluids are all water-like), else none. */
    public FogType getFluidInCamera() {
        if (level == null) return FogType.NONE;
        FluidState fluid = level.getFluidState(getBlockPosition());
        // Any fluid counts here, unlike Minecraft, which checks the fluid's height and reports
        // lava apart.
        return fluid.isEmpty() ? FogType.NONE : FogType.WATER;
    }
}
