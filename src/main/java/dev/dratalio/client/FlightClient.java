package dev.dratalio.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dratalio.ClientConfig;
import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Markers;
import dev.dratalio.flight.AsteroidRadarPayload;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.FlightControlPayload;
import dev.dratalio.flight.FlightStatePayload;
import dev.dratalio.jump.Shuttle;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;
import dev.dratalio.space.StellarBases;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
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
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Pilotage cote client : interpolation des etats de vol recus, joystick
 * pilote a la souris, camera cockpit ou camera-poursuite, et HUD de vol.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class FlightClient {
    private FlightClient() {
    }

    /** Touche de regard libre / d'orbite, par defaut Alt. */
    public static final KeyMapping FREE_LOOK = new KeyMapping("key.dratalio.free_look", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_ALT, "key.categories.dratalio");
    /** Bascule cockpit / caméra-poursuite, par defaut V. */
    public static final KeyMapping SHIP_VIEW = new KeyMapping("key.dratalio.ship_view", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V,
            "key.categories.dratalio");

    /** Degres de mouvement de souris pour un decentrage complet du joystick. */
    private static final float CURSOR_DEGREES = 30f;

    /**
     * Zone morte du joystick : sous ce decentrage normalise, l'axe envoye
     * au serveur vaut zero.
     */
    private static final float DEAD_ZONE = 0.07f;

    /** Taille de la lunette du HUD. */
    private static final int RETICLE = 26;

    private static final class Track {
        /** Etats recus, du plus ancien au plus recent. */
        final ArrayDeque<FlightStatePayload> states = new ArrayDeque<>();
        /** Instant de reception (nanosecondes) et tick de chaque etat. */
        final ArrayDeque<long[]> arrivals = new ArrayDeque<>();
        /** Horloge d'interpolation, en ticks de paquets. */
        double clock = Double.NaN;
        /** Derniere pose valide, rendue quand aucun etat recu n'est fini. */
        Pose good;
        boolean warned;
        /** Rythme de l'horloge derive de l'arrivee reelle, en ticks/s. */
        double rate = 20;
    }

    /** Retard de l'affichage derriere l'etat recu le plus recent, en ticks. */
    private static final double DELAY = 3.0;

    /** Etats par vaisseau, du plus ancien au plus recent. */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /** Nuage d'asteroides par vaisseau, xyz aplatis. */
    private static final Map<Integer, double[]> RADAR = new HashMap<>();

    /** Instant du frame precedent, pour le calcul du temps ecoule. */
    private static long lastFrame = -1L;

    public static void receive(FlightStatePayload p) {
        // A negative mode removes the ship's track entirely; no state is stored for it.
        if (p.mode() < 0) {
            TRACKS.remove(p.slot());
            return;
        }
        Track t = TRACKS.computeIfAbsent(p.slot(), s -> new Track());
        FlightStatePayload last = t.states.peekLast();
        // Changement de systeme ou net retour en arriere du tick : historique
        // devenu incoherent, on repart net au lieu d'interpoler dans le vide.
        if (last != null && (!last.system().equals(p.system()) || p.tick() < last.tick() - 20)) {
            // A system change or a tick more than 20 behind the newest state drops the whole
            // history and resets the clock, so the next state restarts the display at its own tick
            // minus DELAY.
            t.states.clear();
            t.arrivals.clear();
            t.clock = Double.NaN;
        } else if (last != null && p.tick() <= last.tick()) {
            // A state with the same or a slightly older tick replaces the newest one, keeping the
            // queue strictly increasing in tick for the search in pose().
            t.states.pollLast(); // Le nouvel etat remplace le dernier.
        }
        t.states.addLast(p);
        // At most 24 states are kept; at 20 ticks per second that is a little over one second of
        // history, far more than the 3-tick delay needs.
        while (t.states.size() > 24) {
            t.states.pollFirst();
        }
        t.arrivals.addLast(new long[] {System.nanoTime(), p.tick()});
        // At most 40 arrivals are kept; the rate measured in advanceClock spans the oldest to the
        // newest of these.
        while (t.arrivals.size() > 40) {
            t.arrivals.pollFirst();
        }
        // Only a fresh or reset track seeds its clock here; otherwise advanceClock alone moves it.
        if (Double.isNaN(t.clock)) {
            t.clock = p.tick() - DELAY;
        }
    }

    public static void radar(AsteroidRadarPayload p) {
        RADAR.put(p.slot(), p.points());
    }

    /** Avance l'horloge locale d'un frame de rendu. */
    static void advanceClock() {
        long now = System.nanoTime();
        // The first frame advances by zero, and a frame longer than 0.25 s counts as 0.25 s so a
        // stall cannot throw the clock far forward.
        double dt = lastFrame < 0 ? 0 : Math.min(0.25, (now - lastFrame) / 1e9);
        lastFrame = now;
        for (Track t : TRACKS.values()) {
            FlightStatePayload last = t.states.peekLast();
            if (last == null) {
                continue;
            }
            // Le rythme d'ecoulement est mesure sur les arrivees reelles,
            // pas suppose a 20 ticks/s.
            long[] first = t.arrivals.peekFirst();
            long[] recent = t.arrivals.peekLast();
            // The rate is only measured once the kept arrivals span more than 0.4 s; a shorter
            // window would make the tick-per-second ratio too noisy.
            if (first != null && recent != null && recent[0] - first[0] > 400_000_000L) {
                // Example: 20 ticks received over 1.0 s gives 20 ticks/s; the result is clamped to
                // 4..30 before blending.
                double measured = (recent[1] - first[1]) / ((recent[0] - first[0]) / 1e9);
                // The rate moves toward the measurement by a fraction dt * 2, capped at 1, so at
                // 60 frames/s it closes about 3 % of the gap per frame.
                t.rate += (Mth.clamp(measured, 4, 30) - t.rate) * Math.min(1, dt * 2);
            }
            double target = last.tick() - DELAY;
            // A gap of more than 10 ticks from the target is not caught up smoothly: the clock
            // jumps straight to it.
            if (Double.isNaN(t.clock) || Math.abs(target - t.clock) > 10) {
                t.clock = target;
            } else {
                // Avance regulee vers la cible : ecoulement du temps mesure,
                // puis rattrapage lisse du decalage.
                t.clock += dt * t.rate;
                // The remaining gap shrinks with a 0.8 s time constant; at 60 frames/s about 2 %
                // of it is closed each frame.
                t.clock += (target - t.clock) * (1 - Math.exp(-dt / 0.8));
            }
        }
    }

    /** Pose affichee d'un vaisseau : etat interpole au temps ecoule. */
    public record Pose(StarSystemDef system, Vec3 pos, Quaternionf rot, Vec3 velocity, BlockPos anchor,
            FlightStatePayload state) {

        /** Position en espace d'un point du monde de jeu. */
        public Vec3 eye(Vec3 world) {
            // The anchor block's centre is the ship's origin, hence the 0.5 offset on each axis.
            Vector3f rel = new Vector3f((float) (world.x - anchor.getX() - 0.5), (float) (world.y - anchor.getY() - 0.5),
                    (float) (world.z - anchor.getZ() - 0.5));
            rot.transform(rel);
            return pos.add(rel.x, rel.y, rel.z);
        }

        /** Vecteur d'espace ramene dans le repere des blocs du vaisseau. */
        public Vec3 toBlock(Vec3 space) {
            Vector3f v = new Vector3f((float) space.x, (float) space.y, (float) space.z);
            // The conjugate of a unit quaternion is its inverse, so this undoes the ship rotation;
            // the copy leaves rot untouched.
            new Quaternionf(rot).conjugate().transform(v);
            return new Vec3(v.x, v.y, v.z);
        }

        /** Coordonnees du monde de jeu d'un point d'espace. */
        public Vec3 toWorld(Vec3 space) {
            Vec3 d = toBlock(space.subtract(pos));
            return new Vec3(anchor.getX() + 0.5 + d.x, anchor.getY() + 0.5 + d.y, anchor.getZ() + 0.5 + d.z);
        }

        /** Vitesse (m/s), portee par l'etat serveur. */
        public double speed() {
            return state.speed();
        }

        public Direction forward() {
            return Direction.from3DDataValue(state.forward());
        }
    }

    private static BlockPos piloting;

    /**
     * Decentrage du regard par rapport au centre de l'ecran, en unites
     * normalisees (-1..1) : c'est le joystick, affiche et envoye au serveur,
     * et il ne revient jamais seul.
     */
    private static float cursorX;
    private static float cursorY;

    /** Camera-poursuite derrière le vaisseau. */
    private static boolean chase;
    /** Regard libre en cockpit, touche de regard libre tenue. */
    private static boolean freeLooking;
    /** Angles d'orbite de la caméra-poursuite, relatifs au cap. */
    private static float orbitYaw;
    private static float orbitPitch;

    /** Angle de vue en hauteur par defaut en caméra-poursuite. */
    private static final float CHASE_ELEVATION = 16f;
    /** Abaissement du regard par rapport a l'elevation, en caméra-poursuite. */
    private static final float CHASE_LOOK_UP = 10f;

    /** Position lissee de la caméra-poursuite. */
    private static Vec3 camEye;
    /** Angles lisses de la caméra-poursuite. */
    private static float camYaw;
    private static float camPitch;

    /** Decalages de lacet et de tangage suivant le joystick avec retard. */
    private static float lagYaw;
    private static float lagPitch;
    /** Roulis suivant les touches de roulis avec retard. */
    private static float lagRoll;

    /** Instant du frame precedent, pour le lissage de la caméra-poursuite. */
    private static long camTime;

    /** Vrai tant que le joueur pilote un vaisseau. */
    public static boolean piloting() {
        return piloting != null;
    }

    /** Rayon a l'ecran dans lequel un repere est considere comme vise. */
    private static final float FOCUS = 36f;

    private static final CockpitHud.Content HUD = new CockpitHud.Content();

    /** Instant (ms) ou l'aide des touches s'efface. */
    private static long keysUntil;

    /** Proximite normalisee de la planete la plus proche, pour le HUD. */
    private static double near;

    /** Vrai quand le HUD de pilotage complet s'affiche. */
    public static boolean hudVisible() {
        return piloting != null && chase && ShipCamera.active();
    }

    public static void startPiloting(BlockPos terminal) {
        piloting = terminal.immutable();
        cursorX = cursorY = 0f;
        orbitYaw = orbitPitch = 0f;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("message.dratalio.flight.pilot",
                    mc.options.keyShift.getTranslatedKeyMessage(), SHIP_VIEW.getTranslatedKeyMessage())
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    private static void stopPiloting(boolean message) {
        piloting = null;
        chase = false;
        freeLooking = false;
        Minecraft mc = Minecraft.getInstance();
        if (message && mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("message.dratalio.flight.unpilot")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** Cap horizontal du vaisseau, d'apres sa direction avant. */
    private static float noseYaw(Pose p) {
        return p.forward().toYRot();
    }

    /**
     * Convertit le mouvement de souris du joueur en deplacement du joystick
     * (ou en orbite de la caméra-poursuite), puis ramene le regard du joueur
     * sur le cap du vaisseau.
     */
    static void captureMouse() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        Pose pose = piloting != null && pl != null ? pose() : null;
        if (pose == null) {
            return;
        }
        float lockYaw = noseYaw(pose);
        // The player's turn since the last frame, measured from the nose heading; it is wrapped to
        // -180..180 so crossing the seam gives a small value.
        float dYaw = Mth.wrapDegrees(pl.getYRot() - lockYaw);
        // Pitch is reset to 0 at the end of every capture, so the current pitch is the whole
        // movement since then.
        float dPitch = pl.getXRot();
        // Un ecran ouvert (inventaire...) rend la souris au joueur : le
        // joystick se fige.
        if (mc.screen != null) {
            return;
        }
        if (FREE_LOOK.isDown()) {
            if (chase) {
                orbitYaw = Mth.wrapDegrees(orbitYaw + dYaw);
                orbitPitch = Mth.clamp(orbitPitch + dPitch, -60f, 60f);
            } else {
                freeLooking = true;
            }
        } else if (freeLooking) {
            // Premier frame apres le regard libre : le mouvement est ignore.
            freeLooking = false;
        } else {
            cursorX += dYaw / CURSOR_DEGREES;
            cursorY += dPitch / CURSOR_DEGREES;
            float r = (float) Math.sqrt(cursorX * cursorX + cursorY * cursorY);
            // The joystick is kept inside the unit circle: (0.9, 0.9) has length about 1.27 and
            // becomes about (0.71, 0.71).
            if (r > 1) {
                cursorX /= r;
                cursorY /= r;
            }
        }
        // Le joueur n'a jamais bougé : le curseur seul parcourt l'écran.
        pl.setYRot(lockYaw);
        // The previous-frame angles are reset too, so the render does not interpolate from the old
        // look to the nose.
        pl.yRotO = lockYaw;
        pl.setXRot(0f);
        pl.xRotO = 0f;
    }

    /** Cible de la caméra-poursuite, ou {@code null} hors de cette vue. */
    static ShipCamera.Target chaseTarget() {
        Pose p = chase && piloting != null ? pose() : null;
        Minecraft mc = Minecraft.getInstance();
        if (p == null || mc.player == null) {
            // Clearing camEye makes the next chase frame start from the player's eye with dt zero.
            camEye = null;
            lagRoll = 0f;
            lagPitch = 0f;
            lagYaw = 0f;
            return null;
        }
        // Centre et taille du vaisseau d'apres ses bornes.
        FlightStatePayload st = p.state();
        BlockPos a = p.anchor();
        Vec3 center = new Vec3(a.getX() + (st.boundsMin().getX() + st.boundsMax().getX()) / 2.0 + 0.5,
                a.getY() + (st.boundsMin().getY() + st.boundsMax().getY()) / 2.0 + 0.5,
                a.getZ() + (st.boundsMin().getZ() + st.boundsMax().getZ()) / 2.0 + 0.5);
        // Half the diagonal of the bounding box, counting both end blocks; a single block gives
        // 0.5 * sqrt(3), about 0.87.
        double size = 0.5 * Math.sqrt(Math.pow(st.boundsMax().getX() - st.boundsMin().getX() + 1, 2)
                + Math.pow(st.boundsMax().getY() - st.boundsMin().getY() + 1, 2)
                + Math.pow(st.boundsMax().getZ() - st.boundsMin().getZ() + 1, 2));
        // Inertie : la vue suit avec retard le joystick (lacet, tangage) et
        // les touches de roulis.
        long now = System.nanoTime();
        // A first frame has dt zero, and a frame longer than 0.1 s counts as 0.1 s.
        float dt = camEye == null ? 0f : (float) Math.min(0.1, (now - camTime) / 1e9);
        camTime = now;
        boolean steer = mc.screen == null && !FREE_LOOK.isDown();
        // The lag follows its target with a 0.45 s time constant; full joystick gives up to 9
        // degrees of yaw lag and 6 of pitch.
        float k = 1f - (float) Math.exp(-dt / 0.45f);
        lagYaw += ((steer ? -stick(cursorX) * 9f : 0f) - lagYaw) * k;
        lagPitch += ((steer ? stick(-cursorY) * 6f : 0f) - lagPitch) * k;
        float rollIn = steer ? (mc.options.keyRight.isDown() ? 1f : 0f) - (mc.options.keyLeft.isDown() ? 1f : 0f) : 0f;
        lagRoll += (-rollIn * 5f - lagRoll) * k;
        float yaw = noseYaw(p) + orbitYaw + lagYaw;
        float elevation = CHASE_ELEVATION + orbitPitch + lagPitch;
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(elevation);
        Vec3 look = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        // The camera stands back 2.1 ship sizes plus 8 blocks from the centre, along the look
        // direction.
        Vec3 eye = center.subtract(look.scale(size * 2.1 + 8));
        float pitch = elevation - CHASE_LOOK_UP;
        // Position, cap et tangage de la camera sont lisses vers la cible.
        if (camEye == null) {
            camEye = mc.player.getEyePosition();
            camYaw = noseYaw(p);
            camPitch = 0f;
        }
        // With dt zero the camera stays put on its first frame; after that it follows with a 0.18
        // s time constant.
        float kp = dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / 0.18f);
        camEye = camEye.add(eye.subtract(camEye).scale(kp));
        // The yaw difference is wrapped so the camera turns the short way across the 180 degree
        // seam.
        camYaw += Mth.wrapDegrees(yaw - camYaw) * kp;
        camPitch += (pitch - camPitch) * kp;
        return new ShipCamera.Target(camEye, camYaw, camPitch);
    }

    /** Axe du joystick : zero dans la zone morte, ramene a -1..1 au-dela. */
    private static float stick(float c) {
        float a = Math.abs(c);
        // Example with DEAD_ZONE 0.07: an input of 0.535 gives (0.535 - 0.07) / 0.93 = 0.5, and
        // 0.07 or less gives 0.
        return a <= DEAD_ZONE ? 0f : Math.signum(c) * Math.min(1f, (a - DEAD_ZONE) / (1f - DEAD_ZONE));
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player || mc.level == null) {
            return;
        }
        // Leaving the lane forgets every track and radar cloud and ends piloting silently.
        if (!Cruise.inLane(mc.level.dimension(), mc.player.getX())) {
            TRACKS.clear();
            RADAR.clear();
            if (piloting != null) {
                stopPiloting(false);
            }
            return;
        }
        if (piloting == null) {
            return;
        }
        // 36 is the squared distance, so the player is released beyond 6 blocks from the terminal
        // centre.
        if (mc.player.distanceToSqr(Vec3.atCenterOf(piloting)) > 36 // 6 blocs du terminal
                || !(mc.level.getBlockEntity(piloting) instanceof JumpTerminalBlockEntity) || !mc.player.isAlive()) {
            stopPiloting(true);
            return;
        }
        if (mc.options.keyShift.isDown()) {
            stopPiloting(true);
            return;
        }
        // Bascule cockpit / caméra-poursuite.
        while (SHIP_VIEW.consumeClick()) {
            chase = !chase;
            orbitYaw = orbitPitch = 0f;
            HUD.invalidate();
            // L'aide des touches reste affichee 6 s apres le changement de vue.
            keysUntil = Util.getMillis() + CockpitHud.KEYS_MS;
        }
        if (pose() == null) {
            return;
        }
        boolean free = mc.screen != null;
        // With a screen open every axis is zero, so the ship gets no input while the mouse is busy
        // elsewhere.
        float throttle = free ? 0 : (mc.options.keyUp.isDown() ? 1f : 0f) - (mc.options.keyDown.isDown() ? 1f : 0f);
        float roll = free ? 0 : (mc.options.keyRight.isDown() ? 1f : 0f) - (mc.options.keyLeft.isDown() ? 1f : 0f);
        float lift = free ? 0 : (mc.options.keyJump.isDown() ? 1f : 0f) - (mc.options.keySprint.isDown() ? 1f : 0f);
        float yaw = free ? 0 : stick(cursorX);
        // Screen Y grows downward, hence the negated Y for pitch.
        float pitch = free ? 0 : stick(-cursorY);
        PacketDistributor.sendToServer(new FlightControlPayload(piloting, throttle, yaw, pitch, roll, lift));
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (piloting == null) {
            return;
        }
        Input in = event.getInput();
        // The player's own movement is zeroed while piloting, since the same keys drive the ship.
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (piloting == null && !ShipGhost.riding()) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (piloting != null && VanillaGuiLayers.CROSSHAIR.equals(event.getName())) {
            event.setCanceled(true);
        }
        // Barre d'experience masquee sous la camera de vaisseau.
        if (ShipCamera.active() && event.getName().getPath().startsWith("experience")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Pose p = pose();
        if (p == null) {
            return;
        }
        // Cockpit : le regard est esclave du cap du vaisseau.
        if (piloting != null && !chase && !freeLooking && !ShipCamera.active()) {
            event.setYaw(noseYaw(p));
            event.setPitch(0f);
        }
        // Camera de vaisseau : seul le roulis de poursuite s'ajoute, sans tremblement.
        if (ShipCamera.active()) {
            if (chase) {
                event.setRoll(event.getRoll() + lagRoll);
            }
            return;
        }
        // Tremblement moteur, croissant avec la poussee.
        float amp = 0.12f * p.state().throttle() * p.state().throttle();
        // Below about 16 % throttle (0.12 * 0.16 squared is 0.003) there is no shake.
        if (amp <= 0.003f) {
            return;
        }
        double s = Util.getMillis() / 1000.0;
        event.setPitch(event.getPitch() + amp * (float) (Math.sin(s * 37.0) + 0.5 * Math.sin(s * 61.3)));
        event.setYaw(event.getYaw() + amp * (float) Math.sin(s * 43.1 + 0.4));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        TRACKS.clear();
        piloting = null;
        chase = false;
    }

    /**
     * Pose affichee du vaisseau du couloir ou se trouve le joueur,
     * {@code null} hors couloir ou avant le premier paquet.
     */
    public static Pose pose() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return null;
        }
        double x = mc.player.getX();
        if (!Cruise.inLane(mc.level.dimension(), x)) {
            return null;
        }
        Track t = TRACKS.get(Cruise.slotAt(x));
        if (t == null || t.states.isEmpty()) {
            return null;
        }
        FlightStatePayload newest = t.states.peekLast();
        // A clock reset to NaN shows the newest state directly.
        double clock = Double.isNaN(t.clock) ? newest.tick() : t.clock;
        // Encadrement de l'horloge par deux etats consecutifs.
        FlightStatePayload a = null;
        FlightStatePayload b = null;
        for (FlightStatePayload st : t.states) {
            if (st.tick() <= clock) {
                a = st;
            } else {
                b = st;
                break;
            }
        }
        Vec3 pos;
        Quaternionf rot;
        // A clock older than every kept state shows the oldest state unchanged.
        if (a == null) {
            a = t.states.peekFirst();
            pos = new Vec3(a.x(), a.y(), a.z());
            rot = new Quaternionf(a.qx(), a.qy(), a.qz(), a.qw()).normalize();
        } else if (b == null) {
            // Past the newest state, position is extrapolated along its velocity for at most 3
            // ticks, i.e. 0.15 s; velocity is per second, hence the division by 20.
            double ahead = Math.min(3.0, clock - a.tick()) / 20.0;
            pos = new Vec3(a.x() + a.vx() * ahead, a.y() + a.vy() * ahead, a.z() + a.vz() * ahead);
            rot = new Quaternionf(a.qx(), a.qy(), a.qz(), a.qw()).normalize();
        } else {
            // The tick spacing is floored at 1 so equal ticks cannot divide by zero.
            float alpha = (float) ((clock - a.tick()) / Math.max(1, b.tick() - a.tick()));
            pos = new Vec3(a.x() + (b.x() - a.x()) * alpha, a.y() + (b.y() - a.y()) * alpha,
                    a.z() + (b.z() - a.z()) * alpha);
            rot = slerp(new Quaternionf(a.qx(), a.qy(), a.qz(), a.qw()).normalize(),
                    new Quaternionf(b.qx(), b.qy(), b.qz(), b.qw()).normalize(), alpha);
        }
        // A non-finite pose is logged once per track and falls back to the newest state; if that
        // is not finite either, the last good pose is returned, which may be null.
        if (!finite(pos, rot)) {
            if (!t.warned) {
                t.warned = true;
                Dratalio.LOGGER.warn(
                        "Dratalio : pose de croisiere non finie (horloge {}, etat {})", t.clock, newest);
            }
            // Repli sur le dernier etat recu ; l'horloge se reinitialise.
            t.clock = Double.NaN;
            pos = new Vec3(newest.x(), newest.y(), newest.z());
            rot = new Quaternionf(newest.qx(), newest.qy(), newest.qz(), newest.qw()).normalize();
            if (!finite(pos, rot)) {
                return t.good;
            }
        }
        // An unknown system id falls back to the first defined system.
        StarSystemDef sys = Planets.systemById(newest.system()).orElse(Planets.SYSTEMS.get(0));
        Vec3 v = new Vec3(newest.vx(), newest.vy(), newest.vz());
        if (!Double.isFinite(v.x + v.y + v.z)) {
            v = Vec3.ZERO;
        }
        t.good = new Pose(sys, pos, rot, v, newest.anchor(), newest);
        return t.good;
    }

    /** Rejette NaN et infini sur la position comme sur l'orientation. */
    private static boolean finite(Vec3 pos, Quaternionf rot) {
        return Double.isFinite(pos.x + pos.y + pos.z)
                && Float.isFinite(rot.x + rot.y + rot.z + rot.w);
    }

    /** Interpolation spherique de l'orientation, par le plus court chemin. */
    private static Quaternionf slerp(Quaternionf qa, Quaternionf qb, float alpha) {
        Quaternionf delta = new Quaternionf(qa).conjugate().mul(qb);
        // q and -q are the same rotation; flipping to w >= 0 takes the shorter arc, under 180
        // degrees.
        if (delta.w < 0) {
            delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
        }
        float angle = 2f * (float) Math.acos(Math.min(1f, delta.w));
        // A near-zero angle returns the target directly, avoiding a division by the tiny sine
        // below.
        if (angle <= 1e-5f) {
            return qb;
        }
        float s = (float) Math.sqrt(Math.max(1e-12f, 1f - delta.w * delta.w));
        return new Quaternionf(qa).mul(new Quaternionf().rotationAxis(angle * alpha, delta.x / s, delta.y / s, delta.z / s))
                .normalize();
    }

    /** Systeme du vaisseau affiche, ou {@code null}. */
    public static StarSystemDef system() {
        Pose p = pose();
        return p == null ? null : p.system();
    }

    /** Regime moteur percu (0 hors vol). */
    public static double engineLevel() {
        Pose p = pose();
        if (p == null) {
            return 0;
        }
        // The speed ratio uses a floor of 30 for the limit, so a very low limit does not read as
        // full engine.
        double ratio = p.state().limit() > 0 ? Math.min(1, p.speed() / Math.max(30, p.state().limit())) : 0;
        return 0.15 + 0.85 * Math.max(p.state().throttle(), ratio);
    }

    /** Couleurs du HUD (ARGB). */
    private static final int C_TEXT = 0xFFE8E2D2;
    private static final int C_DIM = 0xFF8E95A1;
    private static final int C_GOLD = 0xFFF0A43A;
    private static final int C_WARN = 0xFFE5604A;
    private static final int C_COLD = 0xFF86B6D8;

    /**
     * HUD de pilotage : complet en caméra-poursuite, hologramme reduit en
     * cockpit, avec les reperes et la lunette dans les deux vues.
     */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || JumpEffect.active()) {
            return;
        }
        if (piloting == null) {
            return;
        }
        Pose pose = pose();
        if (pose == null) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        Draw.Batch b = new Draw.Batch(g, mc.font).display();
        if (hudVisible()) {
            Camera cam = mc.gameRenderer.getMainCamera();
            Vec3 eye = pose.eye(cam.getPosition());
            FlightStatePayload st = pose.state();
            boolean shuttle = mc.level != null && Shuttle.is(mc.level.getBlockState(pose.anchor()));
            double max = Config.CRUISE_MAX_SPEED.get() * (shuttle ? 0.5 : 1);
            double speed = pose.speed();
            // Throttle is squared into a speed demand; the limit counts as binding when it sits
            // under that demand, e.g. 0.5 throttle against a maximum of 400 asks for 100.
            boolean limited = st.throttle() > 0.05f && st.limit() < st.throttle() * st.throttle() * max;
            markers(b, mc, cam, pose, eye, shuttle);
            if (HUD.due()) {
                fill(mc, pose, eye, shuttle, speed, limited);
            }
            CockpitHud.draw(b, RETICLE, HUD, max > 0 ? speed / max : 0, st.throttle() * st.throttle(),
                    limited, near);
        } else {
            FlightStatePayload st = pose.state();
            boolean shuttle = mc.level != null && Shuttle.is(mc.level.getBlockState(pose.anchor()));
            double max = Config.CRUISE_MAX_SPEED.get() * (shuttle ? 0.5 : 1);
            double speed = pose.speed();
            boolean limited = st.throttle() > 0.05f && st.limit() < st.throttle() * st.throttle() * max;
            Camera cam = mc.gameRenderer.getMainCamera();
            markers(b, mc, cam, pose, pose.eye(cam.getPosition()), shuttle);
            CockpitHud.hologram(b, w / 2, h / 2, max > 0 ? speed / max : 0, st.throttle() * st.throttle(),
                    limited, speedText(speed),
                    tr("hud.throttle") + String.format(" %d %%", Math.round(st.throttle() * 100)));
        }
        reticle(b, pose, w / 2, h / 2);
        b.end();
    }

    /** Remplit les lignes du HUD : vitesse, consigne, mode, planètes, asteroides. */
    private static void fill(Minecraft mc, Pose pose, Vec3 eye, boolean shuttle,
            double speed, boolean limited) {
        FlightStatePayload st = pose.state();
        StarSystemDef sys = pose.system();
        HUD.left(speedText(speed), limited ? C_WARN : C_GOLD)
                .left(tr("hud.throttle") + String.format(" %d %%", Math.round(st.throttle() * 100)), C_TEXT);
        if (limited) {
            HUD.left(tr("hud.limited"), C_WARN);
        }

        // Aide des touches, affichee jusqu'a keysUntil.
        HUD.keysUntil(keysUntil);
        if (Util.getMillis() < keysUntil) {
            HUD.leftGap()
                    .key(keys(mc.options.keyUp, mc.options.keyDown), tr("keys.throttle"))
                    .key(keys(mc.options.keyLeft, mc.options.keyRight), tr("keys.roll"))
                    .key(keys(mc.options.keyJump), tr("keys.up"))
                    .key(keys(mc.options.keySprint), tr("keys.down"))
                    .key(keys(FREE_LOOK), tr("keys.look"))
                    .key(keys(SHIP_VIEW), tr("keys.view"))
                    .key(keys(mc.options.keyShift), tr("keys.release"));
        }
        switch (st.mode()) {
            case 1:
            case 4:
                HUD.right(st.mode() == 1 && st.timer() > 2
                        ? tr("hud.route", distance(st.timer())) : tr("hud.align"), C_GOLD);
                break;
            case 2:
            case 3:
                HUD.right(tr("hud.entry", Planets.byId(st.entryPlanet()).map(PlanetDef::displayName).orElse("?"),
                        String.format("%d", (st.timer() + 19) / 20)), C_WARN);
                break;
            default:
                HUD.right(tr("hud.cruise", sys.displayName()), C_GOLD);
                break;
        }

        // Planète la plus proche avec son temps d'arrivee, puis une autre en teinte estompée.
        List<PlanetDef> planets = new ArrayList<>(Planets.inSystem(sys.index()));
        // Planets are ordered by distance to their entry radius, not to their centre.
        planets.sort(Comparator.comparingDouble(p -> eye.distanceTo(p.spacePos()) - p.entryRadius()));
        double best = Double.MAX_VALUE;
        int others = 0;
        for (PlanetDef p : planets) {
            double d = Math.max(0, eye.distanceTo(p.spacePos()) - p.entryRadius());
            // The first planet in order is the nearest and gets the arrival time; only one other
            // is shown, dimmed, and for a shuttle only one it can reach.
            if (best == Double.MAX_VALUE) {
                best = d;
                String eta = speed > 1 ? String.format(" \u00b7 %s", time(d / speed)) : "";
                HUD.right(tr("hud.nearest", p.displayName(), distance(d)) + eta, C_COLD);
            } else if (others < 1 && (!shuttle || Shuttle.useful(p))) {
                others++;
                HUD.right(tr("hud.nearest", p.displayName(), distance(d)), C_DIM);
            }
        }
        // Asteroide le plus proche, en croisiere seulement.
        double[] rocks = st.mode() == 0 ? RADAR.get(st.slot()) : null;
        if (rocks != null && rocks.length >= 3) {
            double close = Double.MAX_VALUE;
            // Points are flat xyz triples; a trailing partial triple is ignored.
            for (int i = 0; i + 2 < rocks.length; i += 3) {
                close = Math.min(close, eye.distanceTo(new Vec3(rocks[i], rocks[i + 1], rocks[i + 2])));
            }
            HUD.right(tr("hud.nearest", tr("hud.asteroids"), distance(close)), C_DIM);
        }

        // Proximite : pleine pendant l'entree en atmosphere, sinon decroissance
        // logarithmique avec la distance a la planete la plus proche.
        near = st.mode() == 2 || st.mode() == 3
                ? 1 : best == Double.MAX_VALUE ? 0 : 1 - Math.log1p(best / 100.0) / Math.log1p(500.0);
    }

    private static String speedText(double speed) {
        return speed >= 1000 ? String.format("%.2f km/s", speed / 1000) : String.format("%.0f m/s", speed);
    }

    /** Couleur de marqueur par type de planète (ARGB). */
    private static final Map<String, Integer> TYPE_COLORS = Map.ofEntries(
            Map.entry("tempere", 0xFF8CC084), Map.entry("jungle", 0xFF77965A),
            Map.entry("savane", 0xFFD89C48), Map.entry("desertique", 0xFFF2C880),
            Map.entry("taiga", 0xFFA3D0C4), Map.entry("oceanique", 0xFF4F8FC4),
            Map.entry("glace", 0xFFA7D3DE), Map.entry("abysses", 0xFF36A0A0),
            Map.entry("volcanique", 0xFFD2601C), Map.entry("cendres", 0xFFABA195),
            Map.entry("metallique", 0xFFC5CAD3), Map.entry("lune rocheuse", 0xFF9C9795),
            Map.entry("lune sombre", 0xFFA79AD0), Map.entry("cristal", 0xFFC6C6E6),
            Map.entry("crepusculaire", 0xFF946CB8), Map.entry("geante gazeuse", 0xFFE8A890));

    public static int planetColor(PlanetDef p) {
        return TYPE_COLORS.getOrDefault(p.type(), C_TEXT);
    }

    /** Touches lisibles d'un groupe d'actions lié. */
    static String keys(KeyMapping... keys) {
        StringBuilder sb = new StringBuilder();
        for (KeyMapping k : keys) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(k.getTranslatedKeyMessage().getString());
        }
        return sb.toString();
    }

    /**
     * Repère à l'écran : type, position projetée, libellé, distance, couleur,
     * libellé toujours affiché, et visibilité réservée au repère visé.
     */
    private record Mark(Markers.Kind kind, float[] at, String name, double dist, int color,
            boolean named, boolean aimedOnly) {
    }

    private static void markers(Draw.Batch b, Minecraft mc, Camera cam, Pose pose,
            Vec3 eye, boolean shuttle) {
        int w = b.width();
        int h = b.height();
        StarSystemDef sys = pose.system();
        List<Mark> list = new ArrayList<>();
        // L'étoile, affichée seulement quand elle est visée.
        if (!sys.blackHole()) {
            float[] s = Markers.project(mc, cam, pose.toBlock(sys.starPos().subtract(eye)), w, h);
            if (s != null) {
                list.add(new Mark(Markers.Kind.STAR, s, sys.displayName(),
                        eye.distanceTo(sys.starPos()) - sys.starRadius(), C_COLD, false, true));
            }
        }
        // Les planètes selon le réglage : une seule choisie, toutes (avec le
        // module radar du terminal), celles à portée, ou aucune.
        String choice = ClientConfig.PLANET_MARKERS.get();
        double reach = ClientConfig.PLANET_MARKER_DISTANCE.get();
        List<PlanetDef> planets = Planets.inSystem(sys.index());
        boolean one = planets.stream().anyMatch(p -> p.id().equals(choice));
        boolean radar = mc.level != null
                && mc.level.getBlockEntity(pose.anchor()) instanceof JumpTerminalBlockEntity t
                && t.radarModule();
        boolean all = "all".equals(choice) && radar;
        // Une base choisie : seules les bases sont marquées.
        boolean oneBase = radar && StellarBasesClient.isBase(choice);
        if (!"none".equals(choice) && !oneBase) {
            for (PlanetDef p : planets) {
                double d = Math.max(0, eye.distanceTo(p.spacePos()) - p.entryRadius());
                // A chosen planet marks only that one; otherwise all planets with the radar, or
                // those within reach.
                if (one ? p.id().equals(choice) : all || d <= reach) {
                    if (!one && shuttle && !Shuttle.useful(p)) {
                        // La navette ne marque que ce qu'elle peut rejoindre.
                        continue;
                    }
                    float[] s = Markers.project(mc, cam, pose.toBlock(p.spacePos().subtract(eye)), w, h);
                    if (s != null) {
                        list.add(new Mark(Markers.Kind.PLANET, s, p.displayName(), d,
                                one ? C_GOLD : shuttle ? 0xFFA7D3DE : planetColor(p), one, false));
                    }
                }
            }
        }
        // Bases stellaires, avec le module radar : la base choisie, ou
        // toutes, ou celles à portée.
        if (radar && !"none".equals(choice) && !one) {
            for (StellarBases.Base base : StellarBasesClient.inSystem(sys)) {
                Vec3 at = Vec3.atCenterOf(base.pos());
                double d = eye.distanceTo(at);
                boolean chosen = StellarBasesClient.id(base).equals(choice);
                if (!(oneBase ? chosen : all || d <= reach)) {
                    continue;
                }
                float[] s = Markers.project(mc, cam, pose.toBlock(at.subtract(eye)), w, h);
                if (s != null) {
                    list.add(new Mark(Markers.Kind.BASE, s, base.name(), d,
                            chosen ? C_GOLD : C_COLD, chosen, false));
                }
            }
        }
        // Astéroïdes du radar, en croisière.
        double[] rocks = pose.state().mode() == 0 ? RADAR.get(pose.state().slot()) : null;
        if (rocks != null) {
            for (int i = 0; i + 2 < rocks.length; i += 3) {
                Vec3 r = new Vec3(rocks[i], rocks[i + 1], rocks[i + 2]);
                float[] s = Markers.project(mc, cam, pose.toBlock(r.subtract(eye)), w, h);
                if (s != null) {
                    list.add(new Mark(Markers.Kind.ROCKS, s, tr("hud.asteroids"),
                            eye.distanceTo(r), C_COLD, false, false));
                }
            }
        }
        // Le repère le plus proche du centre de l'écran, dans le rayon FOCUS,
        // reçoit son libellé ; les autres restent muets sauf s'ils sont nommés.
        Mark focus = null;
        // Only marks within FOCUS pixels of the screen centre compete; the closest one wins.
        float bestD = FOCUS * FOCUS;
        for (Mark m : list) {
            float dx = m.at()[0] - w / 2f;
            float dy = m.at()[1] - h / 2f;
            if (dx * dx + dy * dy < bestD) {
                bestD = dx * dx + dy * dy;
                focus = m;
            }
        }
        for (Mark m : list) {
            boolean label = m == focus || m.named();
            if (!m.aimedOnly() || m == focus) {
                Markers.at(b, m.kind(), m.at()[0], m.at()[1],
                        label ? m.name() : null, label ? distance(m.dist()) : null, CockpitHud.soft(m.color()));
            }
        }
    }

    /** Réticule centrale, inclinée selon le roulis du vaisseau, avec le joystick. */
    private static void reticle(Draw.Batch b, Pose pose, int cx, int cy) {
        // Roulis : composante latérale du haut du vaisseau.
        Direction f = pose.forward();
        Vec3 fw = new Vec3(f.getStepX(), 0, f.getStepZ());
        Vec3 right = fw.cross(new Vec3(0, 1, 0));
        Vec3 up = pose.toBlock(new Vec3(0, 1, 0));
        // Bank is the angle of the ship's up vector toward the right of its horizontal heading.
        float bank = (float) Math.atan2(up.dot(right), up.y);
        CockpitHud.reticle(b, cx, cy, RETICLE, bank, cursorX, cursorY);
    }

    /** Texte traduit d'une clé {@code flight.dratalio.*}. */
    private static String tr(String key, Object... args) {
        return Component.translatable("flight.dratalio." + key, args).getString();
    }

    private static String distance(double blocks) {
        return blocks >= 10_000 ? String.format("%.1f km", blocks / 1000) : String.format("%.0f m", blocks);
    }

    /** Durée lisible — « > 1 h » plutôt qu'un chiffre géant. */
    private static String time(double seconds) {
        long s = Math.max(0, Math.round(seconds));
        // An hour or more is shown as a fixed text instead of minutes; example: 125 s gives 2:05.
        return s >= 3600 ? "> 1 h" : String.format("%d:%02d", s / 60, s % 60);
    }

    /** Enregistrement des touches, sur le bus du mod. */
    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(FREE_LOOK);
            event.register(SHIP_VIEW);
        }
    }
}
