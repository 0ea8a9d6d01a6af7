package dev.dratalio.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dratalio.ClientConfig;
import dev.dratalio.Config;
import dev.dratalio.compat.Iris;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The planet sky: an atmospheric sky sphere, the star field and the bodies of the star system,
 * fading toward the space view as the camera climbs. The star field is oriented to the sky, so
 * it turns with the time of day.
 *
 * Also a client-side event subscriber that darkens and pushes back the fog as the atmosphere thins.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class PlanetSkyRenderer {
    private PlanetSkyRenderer() {}

    // Surface height and the height where the atmosphere starts to thin.
    private static final double SURFACE_Y = 63.0;
    private static final double THIN_START_Y = 320.0;

    private record SkyState(PlanetDef planet, StarSystemDef system, float space, float home, double virtualAlt) {}

    // The virtual altitude above the planet surface: quadratic up to the entry shell
    // (shell = entryRadius - radius) at 150 below the launch height, then linear to the exit radius
    // at the launch height.
    private static double virtualAltitude(PlanetDef planet, double camY, double launch) {
        // The shell boundary sits 150 below launch, so LAUNCH_ALTITUDE must stay above SURFACE_Y +
        // 150; state() forces at least 420, keeping biosY at 270 or more and both divisors
        // positive.
        double biosY = launch - 150.0;
        double shell = planet.entryRadius() - planet.radius();
        if (camY <= biosY) {
            // Quadratic so the altitude grows slowly near the ground: halfway to biosY gives a
            // quarter of the shell, e.g. a 100 shell gives 25.
            double t = Mth.clamp((camY - SURFACE_Y) / (biosY - SURFACE_Y), 0.0, 1.0);
            return shell * t * t;
        } else {
            // Above biosY the altitude is linear and continuous with the lower branch, equal to
            // shell at biosY and to exitRadius - radius at the launch height.
            double t = Mth.clamp((camY - biosY) / (launch - biosY), 0.0, 1.0);
            return shell + t * (planet.exitRadius() - planet.entryRadius());
        }
    }

    // The sky state for this camera height; null if the planet sky is off or this is no planet dimension.
    private static SkyState state(ClientLevel level, double camY) {
        if (!ClientConfig.PLANET_SKY.get()) return null;
        PlanetDef planet = Planets.byDimension(level.dimension()).orElse(null);
        if (planet == null) return null;
        // The space view ramps in from THIN_START_Y up to 150 below the launch height, but no lower
        // than THIN_START_Y; an airless planet is always in the space view. The home fade starts
        // 20 blocks lower.
        double launch = Math.max(Config.LAUNCH_ALTITUDE.get(), 420.0);
        double fadeEnd = Math.max(launch - 150.0, THIN_START_Y);
        float space = planet.atmosphere() ? smooth(THIN_START_Y, fadeEnd, camY) : 1f;
        float home = smooth(THIN_START_Y - 20.0, fadeEnd, camY);
        return new SkyState(planet, Planets.SYSTEMS.get(planet.system()), space, home, virtualAltitude(planet, camY, launch));
    }

    private static float smooth(double a, double b, double y) {
        // A smoothstep with zero slope at both ends; t = 0.5 gives 0.5, t = 0.25 gives about
        // 0.156. An empty range is a step at b.
        if (b <= a) return y >= b ? 1f : 0f;
        double t = Mth.clamp((y - a) / (b - a), 0.0, 1.0);
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    // The rotation from star system space into the sky frame for the given day angle.
    private static Matrix3f skyRotation(PlanetDef p, double ang) {
        Vec3 f = p.forward();
        // The horizontal perpendicular to the forward axis, turned a quarter turn about Y; its
        // length follows f's, so f is expected to be horizontal and unit for the matrix to stay a
        // pure rotation.
        Vec3 r = new Vec3(-f.z, 0.0, f.x);
        float sin = (float) Math.sin(ang), cos = (float) Math.cos(ang);
        Matrix3f skyToZenith = new Matrix3f(
                -sin, cos, 0f,
                -cos, -sin, 0f,
                0f, 0f, -1f);
        Matrix3f zenithToSpace = new Matrix3f(
                (float) f.x, (float) f.y, (float) f.z,
                (float) r.x, (float) r.y, (float) r.z,
                0f, 1f, 0f);
        // zenithToSpace is a rotation built from unit axes, so its transpose is its inverse,
        // mapping star system space onto the forward, right and up axes.
        return skyToZenith.mul(zenithToSpace.transpose());
    }

    /** Atmospheric thinning at this camera height: -1 = no planet dimension, 1 = space or an airless
     *  planet, 0 = planet sky off, else the space fade of the planet sky. */
    public static float atmosphereThinning(ClientLevel level, double camY) {
        // A space dimension counts as fully thinned before any planet lookup.
        if (Planets.systemBySpace(level.dimension()) != null) return 1f;
        PlanetDef planet = Planets.byDimension(level.dimension()).orElse(null);
        if (planet == null) return -1f;
        if (!planet.atmosphere()) return 1f;
        SkyState st = state(level, camY);
        return st == null ? 0f : st.space();
    }

    /** Whether the vanilla clouds are hidden: wherever {@link #noClouds} holds, and over a planet
     *  when the camera is above the cloud height. */
    static boolean hideClouds(ClientLevel level, double camY, float cloudHeight) {
        // An unknown cloud height (NaN) hides the clouds as well.
        return noClouds(level) || (ClientConfig.PLANET_SKY.get()
                && !Planets.byDimension(level.dimension()).isEmpty()
                && (Float.isNaN(cloudHeight) || camY > cloudHeight + 4.0));
    }

    /** No clouds over this dimension at all: an airless planet, or a planet other than terra
     *  with alien clouds turned off. Only with the planet sky enabled. */
    public static boolean noClouds(ClientLevel level) {
        if (!ClientConfig.PLANET_SKY.get()) return false;
        PlanetDef planet = Planets.byDimension(level.dimension()).orElse(null);
        if (planet == null) return false;
        return !planet.atmosphere() || (!planet.id().equals("terra") && !ClientConfig.ALIEN_CLOUDS.get());
    }

    /**
     * Sky replacement for {@link DimensionSpecialEffects}. Returns false to leave the vanilla sky:
     * no planet sky, no sky shader, or an active shader pack.
     */
    static boolean render(DimensionSpecialEffects effects, ClientLevel level, float partialTick, Camera camera,
                          Matrix4f projection, boolean isFoggy, Runnable setupFog) {
        SkyState st = state(level, camera.getPosition().y);
        ShaderInstance atmoSky = SpaceRenderer.atmoSkyShader();
        if (st == null || atmoSky == null || !SpaceRenderer.ready()) return false;
        if (Iris.packActive()) return false;
        setupFog.run();
        // The fog is still set up before returning, so the level fog state stays correct even when
        // no sky is drawn.
        if (isFoggy) return true; // Vanilla skips the sky here too.

        FogType fluid = camera.getFluidInCamera();
        // Powder snow and lava fill the view, and blindness or darkness hide the sky, so drawing
        // is skipped while the vanilla sky stays replaced.
        if (fluid != FogType.POWDER_SNOW && fluid != FogType.LAVA && !skyBlocked(camera)) {
            draw(effects, level, st, partialTick, camera, projection,
                    SpaceRenderer.cameraView(camera), false);
        }
        return true;
    }

    /**
     * Sky pass from a render level stage, drawn with the shader variant (translucent sky sphere,
     * shader pack sun path rotation). Returns whether it drew.
     */
    static boolean renderAfterShaders(RenderLevelStageEvent event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        Camera camera = event.getCamera();
        Vec3 cam0 = camera.getPosition();
        // A non-finite camera, possible early in a frame, would poison the virtual altitude and
        // the eye position.
        if (!Double.isFinite(cam0.x) || !Double.isFinite(cam0.y) || !Double.isFinite(cam0.z)) return false;
        SkyState st = state(level, cam0.y);
        if (st == null || SpaceRenderer.atmoSkyShader() == null || !SpaceRenderer.ready()) return false;
        // Unlike render(), any fluid at all skips this pass.
        if (camera.getFluidInCamera() != FogType.NONE || skyBlocked(camera)) return false;
        Matrix4f projection = event.getProjectionMatrix();
        if (!projection.isFinite()) return false;
        draw(level.effects(), level, st, event.getPartialTick().getGameTimeDeltaPartialTick(false),
                camera, projection, SpaceRenderer.view(event), true);
        return true;
    }

    private static void draw(DimensionSpecialEffects effects, ClientLevel level, SkyState st,
                             float partialTick, Camera camera, Matrix4f projection, Matrix4f view,
                             boolean shaders) {

        PlanetDef planet = st.planet();
        PlanetLook look = PlanetLook.of(planet.id());
        Vec3 camPos = camera.getPosition();
        float far = SpaceRenderer.farPlane(projection);
        // The modulo keeps the game time small enough that the float keeps fractional-tick
        // precision for animation.
        float time = (level.getGameTime() % 4_000_000L);
        float timeOfDay = level.getTimeOfDay(partialTick);
        // The sky turns with the vanilla day clock: one full turn per day.
        double ang = timeOfDay * Math.PI * 2.0;
        Matrix3f rot = skyRotation(planet, ang);
        // Under a shader pack, tilt the sky by the pack's sun path rotation.
        if (shaders) {
            float tilt = Iris.sunPathRotation();
            if (tilt != 0f) {
                // Applied after the day rotation, so the tilt is about the sky frame's X axis
                // rather than the star system's.
                rot = new Matrix3f().rotationX((float) Math.toRadians(-tilt)).mul(rot);
            }
        }
        // The view rotated into the star system frame.
        Matrix4f skyView = new Matrix4f(view).mul(new Matrix4f(rot));

        // The eye in the star system, at the virtual altitude above the planet.
        Vec3 eye = planet.spacePos().add(planet.zenith(ang).scale(planet.radius() + st.virtualAlt()));
        float rain = level.getRainLevel(partialTick);
        float night = Mth.clamp(level.getStarBrightness(partialTick) * 2.0f, 0.0f, 1.0f);
        float space = st.space();
        // Stars show at night, dimmed by rain, and always once in space; night is doubled so it
        // reaches 1 at half star brightness.
        float starsFade = Math.max(night * (1.0f - rain), space);
        // Bodies fade with daylight and rain inside the atmosphere and are fully visible in space.
        float bodyOpacity = Mth.lerp(space, (0.45f + 0.55f * night) * (1.0f - 0.9f * rain), 1.0f);

        Vec3 sky = level.getSkyColor(camPos, partialTick);
        // The call order matters: the shader fog color must be loaded before it is read on the
        // next line.
        FogRenderer.levelFogColor(); // Loads the level fog color into the shader fog color read below.
        float[] fog = RenderSystem.getShaderFogColor();
        float[] sunrise = effects.getSunriseColor(timeOfDay, partialTick);
        // The direction to the system's star, in the sky frame.
        Vec3 toStar = st.system().starPos().subtract(eye).normalize();
        Vector3f sunDir = rot.transform(new Vector3f((float) toStar.x, (float) toStar.y, (float) toStar.z));
        // The horizon dip at the virtual altitude.
        double cosDip = planet.radius() / (planet.radius() + st.virtualAlt());
        // For an altitude equal to the radius, cosDip is 0.5 and sinDip about 0.87; on the surface
        // both give no dip.
        float sinDip = (float) Math.sqrt(Math.max(0.0, 1.0 - cosDip * cosDip));
        int sc = st.system().starColor();

        SpaceRenderer.beginState();
        SpaceRenderer.opaque();
        // The sky sphere, at 0.8 of the far plane.
        Matrix4f skyTransform = new Matrix4f(view).scale(far * 0.8f);

        ShaderInstance sh = SpaceRenderer.atmoSkyShader();
        sh.safeGetUniform("SkyColor").set((float) sky.x, (float) sky.y, (float) sky.z);
        sh.safeGetUniform("HorizonColor").set(fog[0], fog[1], fog[2]);
        sh.safeGetUniform("SunDir").set(sunDir.x, sunDir.y, sunDir.z);
        sh.safeGetUniform("SunColor").set(PlanetLook.r(sc), PlanetLook.g(sc), PlanetLook.bl(sc));
        // The sunrise color is null when the sun is outside its sunrise band, and the uniform is
        // zeroed instead.
        if (sunrise != null)
            sh.safeGetUniform("Sunrise").set(sunrise[0], sunrise[1], sunrise[2], sunrise[3]);
        else
            sh.safeGetUniform("Sunrise").set(0f, 0f, 0f, 0f);
        sh.safeGetUniform("Params").set(space, planet.atmosphere() ? look.atmoStrength() : 0f, sinDip, rain);
        // Under shaders the sphere is translucent by the space fade so the shader pack sky shows
        // through below it.
        sh.safeGetUniform("Opacity").set(shaders ? space : 1f);

        // 1) The sky sphere: opaque without shaders.
        if (!shaders) {
            SpaceRenderer.drawMesh(SpaceRenderer.sphere(), sh, skyTransform, projection);
        } else if (space > 0.004f) {
            // Under shaders only as the atmosphere thins, translucent with the space fade.
            SpaceRenderer.translucent();
            SpaceRenderer.drawMesh(SpaceRenderer.sphere(), sh, skyTransform, projection);
        }

        // 2) Stars and shooting stars.
        float star = shaders ? smooth(0.35, 0.75, space) : 1f;
        SpaceRenderer.starOpacity(star);
        if (starsFade > 0.004f) {
            float[] meteor = null;
            // Shooting stars only inside an atmosphere, up to half the space fade.
            if (ClientConfig.SHOOTING_STARS.get() && planet.atmosphere() && space < 0.5f) {
                // Seeded by the planet id and the day number so every client shows the same
                // meteors on the same day.
                meteor = SkyEvents.meteor(planet.id().hashCode(), level.getGameTime() + partialTick,
                        Math.floorDiv(level.getDayTime(), 24000L), SkyEvents.forced(level.dimension(), level.getGameTime()));
                // The meteor comes in the sky frame; rotate it back into the star system frame.
                if (meteor != null) {
                    Matrix3f inv = new Matrix3f(rot).transpose();
                    Vector3f a = inv.transform(new Vector3f(meteor[0], meteor[1], meteor[2]));
                    Vector3f b = inv.transform(new Vector3f(meteor[4], meteor[5], meteor[6]));
                    // Fades out toward half the space fade.
                    meteor = new float[]{a.x, a.y, a.z, meteor[3], b.x, b.y, b.z, meteor[7] * (1f - space * 2f)};
                }
            }
            SpaceRenderer.drawSky(st.system(), skyView, projection, far, starsFade, true, eye, time, meteor);
        }
        EndCycle.drawInSky(view, projection, true);

        // 3) The bodies of the star system.
        SpaceRenderer.drawBodies(st.system(), eye, skyView, projection, far * 0.45f, time,
                bodyOpacity, planet, st.home());
        // 4) The sun flare, faded in as the sun rises above the horizon dip.
        float sunUp = Mth.clamp((sunDir.y + sinDip + 0.02f) * 12.0f, 0.0f, 1.0f);
        float flare = sunUp * Mth.lerp(space, 0.55f, 1.0f) * (1.0f - 0.9f * rain);
        SpaceRenderer.drawFlare(st.system(), eye, skyView, projection, far * 0.45f, time, flare * star);
        // Star opacity is shared renderer state and is reset so other passes draw stars at full
        // strength.
        SpaceRenderer.starOpacity(1f);
        SpaceRenderer.endState();

    }

    private static boolean skyBlocked(Camera camera) {
        return camera.getEntity() instanceof LivingEntity e
                && (e.hasEffect(MobEffects.BLINDNESS) || e.hasEffect(MobEffects.DARKNESS));
    }

    // The sky state for fog, only outside fluids and once the atmosphere starts to thin.
    private static SkyState fogState(Camera camera) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || camera.getFluidInCamera() != FogType.NONE) return null;
        SkyState st = state(level, camera.getPosition().y);
        // A zero space fade leaves the vanilla fog untouched.
        return st == null || st.space() <= 0f ? null : st;
    }

    // The fog color darkens as the atmosphere thins.
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        SkyState st = fogState(event.getCamera());
        if (st == null) return;
        // Full thinning turns the fog color black.
        float k = 1f - st.space();
        event.setRed(event.getRed() * k);
        event.setGreen(event.getGreen() * k);
        event.setBlue(event.getBlue() * k);
    }

    // The terrain fog start moves out toward the far plane as the atmosphere thins.
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || event.getType() != FogType.NONE) return;
        SkyState st = fogState(event.getCamera());
        if (st == null) return;
        float far = event.getFarPlaneDistance();
        // Only the fog start moves, to at most 85% of the far plane; the fog end stays as given.
        event.setNearPlaneDistance(Mth.lerp(st.space(), event.getNearPlaneDistance(), far * 0.85f));
        event.setCanceled(true); // Applies the changed fog distances.
    }

}
