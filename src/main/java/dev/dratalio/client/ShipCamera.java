package dev.dratalio.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * The cockpit camera: while a flight mode supplies an eye pose, the world renders from that pose.
 * The client is handed a disposable {@link ArmorStand} whose transform <em>is</em> the eye pose,
 * and whose prior-tick fields are filled so the renderer does not interpolate away from it.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ShipCamera {
    private ShipCamera() {}

    private static ArmorStand rig;
    private static Level rigLevel;

    /** Camera eye position and orientation for a frame. */
    public record Target(Vec3 eye, float yaw, float pitch) {}

    /** True while the rig owns the camera. */
    public static boolean active() {
        var mc = Minecraft.getInstance();
        return rig != null && mc.cameraEntity == rig;
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            rig = null;
            return;
        }
        // The argument true asks for the partial tick even while the game is paused.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // The flight clocks and mouse capture advance once per rendered frame.
        FlightClient.advanceClock();
        ShipSightClient.advanceClock();
        FlightClient.captureMouse();
        dev.dratalio.client.AtmoFlightClient.captureMouse();
        Target target = ShipGhost.cameraTarget(partialTick);
        if (target == null) target = FlightClient.chaseTarget();
        // Atmospheric flight supplies the eye when nothing else does.
        if (target == null) target = dev.dratalio.client.AtmoFlightClient.cameraTarget(partialTick);
        // No pose, or a nonfinite one, returns the camera to the player instead of handing the
        // rig a NaN.
        if (target == null || !Double.isFinite(target.eye().x) || !Double.isFinite(target.eye().y)
                || !Double.isFinite(target.eye().z) || !Float.isFinite(target.yaw()) || !Float.isFinite(target.pitch())) {
            // Releasing returns the camera to the player but keeps the rig for reuse when a pose
            // returns.
            release(mc);
            return;
        }
        // The rig is rebuilt on a level change because the entity is bound to the level it was
        // created in.
        if (rig == null || rigLevel != mc.level) {
            rig = new ArmorStand(mc.level, target.eye().x, target.eye().y, target.eye().z);
            rigLevel = mc.level;
        }
        // Subtracting the stand's eye height makes the renderer's eye-height addition land us
        // exactly on the eye point.
        double standY = target.eye().y - rig.getEyeHeight();
        rig.setPos(target.eye().x, standY, target.eye().z);
        rig.xo = rig.xOld = target.eye().x;
        // The target is already the frame's pose, so the previous values are locked to it and
        // the renderer has nothing to blend.
        rig.yo = rig.yOld = standY;
        rig.zo = rig.zOld = target.eye().z;
        rig.setYRot(target.yaw());
        rig.setXRot(target.pitch());
        // Setting the previous rotations equal to the current ones stops the yaw and pitch from
        // interpolating between frames.
        rig.yRotO = target.yaw();
        rig.xRotO = target.pitch();
        rig.setYHeadRot(target.yaw());
        if (mc.cameraEntity != rig) {
            // The camera type is only forced when ownership first passes to the rig, so the player
            // can still change it afterwards.
            mc.cameraEntity = rig;
            // The rig is viewed from first person only.
            if (!mc.options.getCameraType().isFirstPerson()) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
        }
    }

    /** The hand is not drawn while the rig owns the camera. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        if (active()) event.setCanceled(true);
    }

    /** Hand the camera back to the player. */
    private static void release(Minecraft mc) {
        // Only release our own rig — another camera may own the eye meanwhile.
        if (rig != null && mc.cameraEntity == rig) mc.cameraEntity = mc.player;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        release(Minecraft.getInstance());
        // The rig and its level are dropped on logout so a rig from the old world is never reused
        // in the next session.
        rig = null;
        rigLevel = null;
    }
}
