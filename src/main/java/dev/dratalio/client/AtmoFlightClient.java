package dev.dratalio.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dratalio.client.ui.Draw;
import dev.dratalio.flight.AtmoActionPayload;
import dev.dratalio.flight.AtmoCrewPayload;
import dev.dratalio.flight.FlightControlPayload;
import dev.dratalio.flight.ShipSight;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of atmospheric flight: crew state from the server, the helm's controls,
 * the ship camera and the flight HUD.
 *
 * <p>While aboard, the movement keys are consumed ({@link MovementInputUpdateEvent}) so the
 * player does not walk. At the helm the mouse drives a cursor stick with a dead zone,
 * forward/back set the throttle, left/right slide, jump rises, sprint descends and sneak
 * releases the helm.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class AtmoFlightClient {

    /** Takes the helm. */
    public static final KeyMapping HELM = new KeyMapping("key.dratalio.helm",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.dratalio");

    /** Asks the server to land the ship. */
    public static final KeyMapping LAND = new KeyMapping("key.dratalio.land",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.dratalio");

    /** Mouse turn, in degrees, that gives full stick deflection. */
    private static final float CURSOR_DEGREES = 30.0f;

    /** Cursor stick dead zone and reticle size. */
    private static final float DEAD_ZONE = 0.07f;
    private static final int RETICLE = 26;

    /** HUD text colours. */
    private static final int C_TEXT = 0xFFE8E2D2, C_DIM = 0xFF8E95A1, C_WARN = 0xFFE5604A;

    private static AtmoCrewPayload state;
    private static long lastState;
    private static boolean helm;
    /** {@code false} = first person from the player's seat, {@code true} = the chase camera orbiting the hull. */
    private static boolean chase;
    /** Looking around with the hull still held, in the pure first-person view only. */
    private static boolean freeLooking;
    private static float cursorX;
    private static float cursorY;
    private static float orbitYaw;
    private static float orbitPitch;
    /** The camera roll from the hull's attitude, applied while {@link #rollView} is set. */
    private static float viewRoll;
    private static boolean rollView;
    /** A pending hand-off to cruise piloting at this anchor, until {@link #pendingUntil}. */
    private static BlockPos pendingCruise;
    private static long pendingUntil;

    private AtmoFlightClient() {
    }

    /** A state update from the server, from the networking handler. */
    public static void receive(AtmoCrewPayload p) {
        long now = Util.getMillis();
        // A negative slot means the player has left the crew; all state is cleared.
        if (p.slot() < 0) {
            boolean wasHelm = helm;
            reset();
            // Hand off to cruise only when this player was at the helm.
            if (p.toCruise() && wasHelm) {
                pendingCruise = p.anchor();
                // The cruise hand-off lapses 6 seconds after this leave message if no cruise pose
                // arrives.
                pendingUntil = now + 6000L;
            }
            return;
        }
        // A slot change is treated exactly as a fresh boarding.
        boolean first = state == null || state.slot() != p.slot();
        state = p;
        lastState = now;
        if (first) {
            freeLooking = false;
            chase = false;
            helm = false;
            cursorX = cursorY = 0;
            // Close an open terminal on boarding.
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof TerminalScreen) mc.setScreen(null);
        }
        // The server can put the player at the helm; takeHelm recentres the stick and look each
        // time this holds.
        if (p.helm()) takeHelm();
    }

    private static void reset() {
        state = null;
        freeLooking = chase = helm = false;
        camEye = null;
    }

    /** True while fresh crew state is held. */
    public static boolean active() {
        // Crew state goes stale 1.5 seconds after the last update, which ends boarding on the
        // client even with no leave message.
        return state != null && Util.getMillis() - lastState < 1500L;
    }

    /** True while this hull is yours AND you are AT THE HELM. */
    public static boolean piloting() {
        return active() && helm;
    }

    /** Take the helm (from a state update or the helm key). */
    private static void takeHelm() {
        helm = true;
        cursorX = cursorY = 0;
        // Reset the stick and the orbit.
        orbitYaw = orbitPitch = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && state != null) {
            // Look along the nose.
            float lock = noseYaw();
            mc.player.setYRot(lock);
            mc.player.yRotO = lock;
            mc.player.setXRot(0);
            mc.player.xRotO = 0;
        }
        if (mc.player != null) mc.player.displayClientMessage(
                Component.translatable("message.dratalio.atmo.helm",
                        mc.options.keyShift.getTranslatedKeyMessage(),
                        LAND.getTranslatedKeyMessage())
                        .withStyle(ChatFormatting.AQUA), true);
    }

    /** Let go of the helm (sneak). */
    private static void releaseHelm() {
        freeLooking = chase = helm = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.displayClientMessage(
                Component.translatable("message.dratalio.atmo.unhelm",
                        HELM.getTranslatedKeyMessage())
                        .withStyle(ChatFormatting.GRAY), true);
    }

    /** The hull's monitored pose this frame, or null while nothing comes down. */
    private static ShipSightClient.Sample pose() {
        return active() ? ShipSightClient.pose(state.slot()) : null;
    }

    /** The hull's heading in degrees; uses the right axis when the forward axis is mostly vertical. */
    private static float shipYaw(Quaternionf rot) {
        Vector3f f = rot.transform(new Vector3f(0, 0, 1));
        Vector3f r = rot.transform(new Vector3f(1, 0, 0));
        // When the hull is pitched nose up or down, its forward axis has almost no level part; the
        // right axis, turned a quarter, then gives the heading. The 1e-4 margin keeps the choice
        // from flickering when both are near equal.
        if (r.x * r.x + r.z * r.z > f.x * f.x + f.z * f.z + 1e-4f)
            f.set(-r.z, 0, r.x);
        return (float) Math.toDegrees(Math.atan2(-f.x, f.z));
    }

    /** The nose's yaw in degrees, from the hull's forward direction. */
    private static float noseYaw() {
        return Direction.from3DDataValue(state.forward()).toYRot();
    }

    // --- Reference frames --------------------------------------------------

    /** A vector carried into world space by the hull's pose. */
    private static Vec3 rotate(Quaternionf rot, double x, double y, double z) {
        Vector3f v = rot.transform(new Vector3f((float) x, (float) y, (float) z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** The player's seat on the hull at its rendered pose. */
    private static Vec3 feet(ShipSightClient.Sample s) {
        return s.pos().add(rotate(s.rot(), state.ox(), state.oy(), state.oz()));
    }

    /** Smoothed chase camera state. */
    private static Vec3 camEye;
    private static float camYaw;
    private static float camPitch;
    private static long camTime;

    /**
     * The camera riding the hull. First person is the player's own eye with the hull's
     * attitude over the look; the chase view is a smoothed camera orbiting the hull.
     */
    static ShipCamera.Target cameraTarget(float partial) {
        ShipSightClient.Sample s = pose();
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.player == null) {
            camEye = null;
            return null;
        }
        float sy = shipYaw(s.rot());
        // Cleared every frame, so roll is only applied on frames where the first-person view
        // computed it.
        rollView = false;
        if (helm && chase) return chaseTarget(s, sy);
        camEye = null;
        Vec3 eye = feet(s).add(0, mc.player.getEyeHeight(), 0);
        boolean nose = helm && !freeLooking;
        float ly = nose ? noseYaw() : mc.player.getViewYRot(partial);
        float lp = nose ? 0 : mc.player.getViewXRot(partial);
        // Compose the look in the ship's frame, then carry it into world angles.
        float[] a = ViewTransition.toAngles(
                new Quaternionf(s.rot()).mul(ViewTransition.fromAngles(ly, lp, 0f)));
        // A non-finite composed angle falls back to the plain look plus the hull's heading,
        // without roll.
        if (!Float.isFinite(a[0]) || !Float.isFinite(a[1]) || !Float.isFinite(a[2]))
            return new ShipCamera.Target(eye, ly + sy, lp);
        viewRoll = a[2];
        // Only a real bank rolls the view.
        rollView = Math.abs(viewRoll) > 0.01f;
        return new ShipCamera.Target(eye, a[0], a[1]);
    }

    /** Roll the camera with the hull's bank. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (rollView && active() && ShipCamera.active())
            event.setRoll(event.getRoll() + viewRoll);
    }

    /** The nose-relative stick (+x right, +y up) turned into world yaw and climb. */
    private static float[] worldStick(ShipSightClient.Sample s, float sx, float su) {
        Quaternionf q = new Quaternionf(s.rot()).mul(ViewTransition.fromAngles(noseYaw(), 0, 0));
        Vector3f right = q.transform(new Vector3f(1, 0, 0));
        Vector3f up = q.transform(new Vector3f(0, 1, 0));
        Vector3f fwd = q.transform(new Vector3f(0, 0, -1));
        // Level right is forward crossed with world up; near zero only when the nose points
        // straight up or down, where no heading exists.
        Vector3f flatRight = new Vector3f(fwd.x, 0, fwd.z).cross(0, 1, 0);
        // With no usable level direction the stick is sent unchanged rather than as NaN.
        if (flatRight.lengthSquared() < 1e-6f || !Float.isFinite(flatRight.x + up.y + right.y))
            return new float[]{sx, su};
        flatRight.normalize();
        // Both stick axes feed yaw and climb by how far each screen axis lies along level right or
        // world up, so on a banked hull a sideways push turns and climbs together.
        float yaw = sx * right.dot(flatRight) + su * up.dot(flatRight);
        float climb = sx * right.y + su * up.y;
        return new float[]{Mth.clamp(yaw, -1, 1), Mth.clamp(climb, -1, 1)};
    }

    /** The artificial horizon: the level right direction seen in the nose's frame, on screen. */
    private static float[] horizon(ShipSightClient.Sample s) {
        Quaternionf q = new Quaternionf(s.rot()).mul(ViewTransition.fromAngles(noseYaw(), 0, 0));
        Vector3f right = q.transform(new Vector3f(1, 0, 0));
        Vector3f up = q.transform(new Vector3f(0, 1, 0));
        Vector3f fwd = q.transform(new Vector3f(0, 0, -1));
        Vector3f flatRight = new Vector3f(fwd.x, 0, fwd.z).cross(0, 1, 0);
        if (flatRight.lengthSquared() < 1e-6f) return new float[]{1, 0};
        flatRight.normalize();
        // The level right direction in the nose's screen frame: x along screen right, y down the
        // screen; this pair, normalised, is the horizon tilt. It falls back to level (1, 0) when
        // it cannot be found.
        float hx = flatRight.dot(right);
        float hy = -flatRight.dot(up);
        float len = (float) Math.sqrt(hx * hx + hy * hy);
        return len < 1e-4f || !Float.isFinite(len) ? new float[]{1, 0} : new float[]{hx / len, hy / len};
    }

    /** The chase camera: orbits the hull's centre, smoothed. */
    private static ShipCamera.Target chaseTarget(ShipSightClient.Sample s, float sy) {
        BlockPos lo = state.boundsMin();
        BlockPos hi = state.boundsMax();
        // The orbit turns about the middle of the hull.
        Vec3 center = s.pos().add(rotate(s.rot(), (lo.getX() + hi.getX()) / 2.0,
                (lo.getY() + hi.getY()) / 2.0, (lo.getZ() + hi.getZ()) / 2.0));
        double size = ShipSight.size(lo, hi);
        float yaw = noseYaw() + sy + orbitYaw;
        float elevation = 16.0f + orbitPitch;
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(elevation);
        // Look direction from yaw and elevation; the eye sits back from the centre along it.
        Vec3 look = new Vec3(
                -Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        // Example: a hull of size 10 puts the eye 10 * 2.1 + 8 = 29 blocks from the centre.
        Vec3 eye = center.subtract(look.scale(size * 2.1 + 8.0));
        float pitch = elevation - 10.0f;
        long now = System.nanoTime();
        // camEye is null after a reset or a first-person frame, so each entry into the chase view
        // starts fresh from the seat.
        float dt = camEye == null ? 0 : (float) Math.min(0.1, (now - camTime) / 1e9);
        camTime = now;
        if (camEye == null) {
            // Start from the player's seat.
            camEye = feet(s).add(0, 1.6, 0);
            camYaw = noseYaw() + sy;
            camPitch = 0;
        }
        // Ease the viewpoint toward the orbit so the view never snaps.
        float k = dt <= 0 ? 0 : 1.0f - (float) Math.exp(-dt / 0.18f);
        camEye = camEye.add(eye.subtract(camEye).scale(k));
        // Yaw is eased along the shorter way round, so crossing from 179 to -179 degrees turns 2
        // degrees, not 358.
        camYaw += Mth.wrapDegrees(yaw - camYaw) * k;
        camPitch += (pitch - camPitch) * k;
        return new ShipCamera.Target(camEye, camYaw, camPitch);
    }

    // --- Mouse, held to a stick --------------------------------------------

    /** Turn mouse motion into the cursor stick and hold the player's look on the nose. */
    static void captureMouse() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (!helm || pl == null || pose() == null) return;
        float lock = noseYaw();
        // The look is re-locked to the nose every frame, so the offset from the nose is exactly
        // the mouse motion since the last capture.
        float dYaw = Mth.wrapDegrees(pl.getYRot() - lock);
        float dPitch = pl.getXRot();
        // Inventories, menus and chat still get the free mouse.
        if (mc.screen != null) return;
        if (FlightClient.FREE_LOOK.isDown()) {
            // In the chase view free look orbits the camera; in first person it looks around.
            if (!chase) {
                freeLooking = true;
                return;
            }
            orbitYaw = Mth.wrapDegrees(orbitYaw + dYaw);
            orbitPitch = Mth.clamp(orbitPitch + dPitch, -60, 60);
        } else {
            // Returning from free look does not move the stick.
            if (freeLooking) freeLooking = false;
            else if (Math.abs(dYaw) >= 90f || Math.abs(dPitch) >= 90f) {
                // A large jump is not mouse motion; the stick holds.
            } else {
                // Mouse motion moves the cursor, kept within the unit circle.
                cursorX += dYaw / CURSOR_DEGREES;
                cursorY += dPitch / CURSOR_DEGREES;
                float r = (float) Math.sqrt(cursorX * cursorX + cursorY * cursorY);
                if (r > 1) {
                    cursorX /= r;
                    cursorY /= r;
                }
            }
        }
        // The look goes back onto the nose even after a free-look orbit, so the next frame's
        // offset is again pure mouse motion.
        pl.setYRot(lock);
        pl.yRotO = lock;
        pl.setXRot(0);
        pl.xRotO = 0;
    }

    /** The stick value for one axis: a dead zone, then full out by the edge. */
    private static float stick(float c) {
        float a = Math.abs(c);
        // Example: with the 0.07 dead zone, c = 0.535 gives (0.535 - 0.07) / 0.93 = 0.5; anything
        // at 0.07 or below gives 0.
        return a <= DEAD_ZONE ? 0 : Math.signum(c) * Math.min(1f, (a - DEAD_ZONE) / (1f - DEAD_ZONE));
    }

    // --- Control -----------------------------------------------------------

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player || mc.level == null) return;
        long now = Util.getMillis();
        // Hand off to cruise piloting once its pose arrives, until the hand-off expires.
        if (pendingCruise != null) {
            if (now > pendingUntil) pendingCruise = null;
            else if (FlightClient.pose() != null) {
                FlightClient.startPiloting(pendingCruise);
                pendingCruise = null;
            }
        }
        if (!active()) {
            // Stale state is dropped once, so the camera and the helm stop with it.
            if (state != null) reset();
            return;
        }
        ShipSightClient.Sample s = pose();

        if (s != null) {
            // Keep the player on the seat.
            Vec3 f = feet(s);
            mc.player.setPos(f.x, f.y, f.z);
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.fallDistance = 0;
        }

        // The helm key takes the helm.
        while (HELM.consumeClick()) if (!helm) takeHelm();

        // A landing can be requested at the helm or not.
        while (LAND.consumeClick()) {
            PacketDistributor.sendToServer(new AtmoActionPayload("land"));
        }

        if (!helm) return;

        // Sneak releases the helm.
        if (mc.options.keyShift.isDown()) {
            releaseHelm();
            return;
        }

        // Toggle the chase view.
        while (FlightClient.SHIP_VIEW.consumeClick()) {
            chase = !chase;
            orbitYaw = orbitPitch = 0;
            HUD.invalidate();
            // Show the key hints for a while.
            keysUntil = Util.getMillis() + CockpitHud.KEYS_MS;
        }

        // Keys are dead while a screen is open: in a chest the ship must not glide away.
        boolean free = mc.screen != null;
        float throttle = free ? 0 : (mc.options.keyUp.isDown() ? 1f : 0f)
                - (mc.options.keyDown.isDown() ? 1f : 0f);
        float side = free ? 0 : (mc.options.keyRight.isDown() ? 1f : 0f)
                - (mc.options.keyLeft.isDown() ? 1f : 0f);
        float lift = free ? 0 : (mc.options.keyJump.isDown() ? 1f : 0f)
                - (mc.options.keySprint.isDown() ? 1f : 0f);

        // Mouse aim from the cursor stick.
        float yaw = free ? 0f : stick(cursorX);
        // Cursor y grows downward with pitch, so it is negated to make pushing up a climb.
        float climb = free ? 0f : stick(-cursorY);
        // The chase view's stick is already in world terms, so only first person converts it.
        if (s != null && !chase) {
            // In first person the stick is relative to the nose, so turn it into world yaw
            // and climb; the chase view sends it as it is.
            float[] w = worldStick(s, yaw, climb);
            yaw = w[0];
            climb = w[1];
        }
        // A control message goes to the server every tick at the helm, even with every input at
        // zero.
        PacketDistributor.sendToServer(new FlightControlPayload(state.anchor(),
                throttle, yaw, climb, side, lift));
    }

    /** While aboard, movement input is cleared. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!active()) return;
        Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        // Sneak is cleared from the movement input, but the key state checked in onTick still
        // reads it to release the helm.
        in.shiftKeyDown = false;
        in.jumping = false;
        in.right = in.left = in.down = in.up = false;
    }

    /** While aboard, attack and use clicks are cancelled without a swing. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /** The local player is not rendered while aboard. */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (active() && event.getEntity() == Minecraft.getInstance().player)
            event.setCanceled(true);
    }

    /** The vanilla crosshair is hidden at the helm; the cockpit reticle replaces it. */
    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (piloting() && VanillaGuiLayers.CROSSHAIR.equals(event.getName()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        // Logout also drops a pending cruise hand-off, which reset leaves alone.
        pendingCruise = null;
    }

    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(HELM);
            event.register(LAND);
        }
    }

    // --- Flight HUD ---------------------------------------------------------

    /** Cockpit HUD content for the chase view. */
    private static final CockpitHud.Content HUD = new CockpitHud.Content();
    private static long keysUntil;
    private static double height;

    /** Height above ground that fills the height gauge. */
    private static final double HEIGHT_SCALE = 200.0;

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ShipSightClient.Sample s = pose();
        if (mc.player == null || mc.level == null || mc.options.hideGui || s == null
                || JumpEffect.active()) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        if (!helm) {
            // Aboard without the helm: show the crew hint.
            g.drawCenteredString(mc.font, tr("hud.crew",
                    HELM.getTranslatedKeyMessage().getString(),
                    LAND.getTranslatedKeyMessage().getString()), w / 2, h - 62, C_DIM);
            return;
        }
        Vec3 v = s.vel();
        double speed = Math.sqrt(v.x * v.x + v.z * v.z);
        // At least 1, so speed / max never divides by zero.
        double max = Math.max(1.0, state.maxSpeed());
        Draw.Batch b = new Draw.Batch(g, mc.font).display();
        if (chase) {
            // HUD text is rebuilt only when due; toggling the chase view invalidates it so the
            // hints show at once.
            if (HUD.due()) fill(mc, s, speed);
            CockpitHud.draw(b, RETICLE, HUD, speed / max, state.throttle(), false,
                    height / HEIGHT_SCALE);
        } else {
            CockpitHud.hologram(b, w / 2, h / 2, speed / max, state.throttle(), false,
                    String.format("%.0f m/s", speed),
                    tr("hud.throttle") + String.format(" %d %%", Math.round(state.throttle() * 100f)));
        }
        // The chase view draws the reticle level; first person tilts it with the artificial
        // horizon.
        reticle(b, w / 2, h / 2, chase ? new float[]{1, 0} : horizon(s));
        b.end();
    }

    /** Rebuild the HUD content (speed, height, flight mode) on its own cadence. */
    private static void fill(Minecraft mc, ShipSightClient.Sample s, double speed) {
        BlockPos lo = state.boundsMin();
        // Ground height is measured under the hull's lowest block at its origin column, not under
        // every block of the hull.
        Vec3 bottom = s.pos().add(0, lo.getY() - 0.5, 0);
        int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(bottom.x), (int) Math.floor(bottom.z));
        // Never below zero, even when the hull's bottom sits under the heightmap top.
        height = Math.max(0, bottom.y - ground);
        HUD.left(String.format("%.0f m/s", speed), 0xFFF0A43A)
           .left(tr("hud.throttle") + String.format(" %d %%", Math.round(state.throttle() * 100f)), C_TEXT);
        // Key hints show only until keysUntil.
        HUD.keysUntil(keysUntil);
        if (Util.getMillis() < keysUntil)
            HUD.leftGap()
               .key(FlightClient.keys(mc.options.keyUp, mc.options.keyDown), ftr("keys.throttle"))
               .key(FlightClient.keys(mc.options.keyLeft, mc.options.keyRight), ftr("keys.slide"))
               .key(FlightClient.keys(mc.options.keyJump), ftr("keys.up"))
               .key(FlightClient.keys(mc.options.keySprint), ftr("keys.down"))
               .key(FlightClient.keys(LAND), ftr("keys.land"))
               .key(FlightClient.keys(FlightClient.SHIP_VIEW), ftr("keys.view"))
               .key(FlightClient.keys(mc.options.keyShift), ftr("keys.release"));
        HUD.right(state.mode() == 1 ? tr("hud.landing")
                        : (state.waiting() ? tr("hud.waiting") : tr("hud.flight", state.planet())),
                        state.mode() == 1 ? 0xFFFFCB72 : (state.waiting() ? C_WARN : 0xFFF0A43A))
           .right(tr("hud.height", String.format("%.0f m", height)), 0xFF86B6D8)
           .right(tr("hud.top", String.format("%.0f", state.maxSpeed())), C_DIM);
    }

    /** The cursor reticle, turned with the artificial horizon. */
    private static void reticle(Draw.Batch b, int cx, int cy, float[] hz) {
        CockpitHud.reticle(b, cx, cy, RETICLE, (float) Math.atan2(hz[1], hz[0]), cursorX, cursorY);
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("atmo.dratalio." + key, args).getString();
    }

    private static String ftr(String key) {
        return Component.translatable("flight.dratalio." + key).getString();
    }
}
