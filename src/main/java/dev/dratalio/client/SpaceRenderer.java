package dev.dratalio.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratalio.ClientConfig;
import dev.dratalio.compat.DistantHorizons;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/** Renders the in-world space layer — the starry sky and the bodies of the current system — as shader proxies. */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class SpaceRenderer {
    private static ShaderInstance planetShader;
    private static ShaderInstance atmosphereShader;
    private static ShaderInstance skyShader;
    private static ShaderInstance ringShader;
    private static ShaderInstance atmoSkyShader;
    private static ShaderInstance flareShader;
    private static ShaderInstance blackHoleShader;
    static net.minecraft.client.renderer.ShaderInstance atmoSkyShader() { return atmoSkyShader; }
    private static VertexBuffer screenQuad;
    private static VertexBuffer sphere;
    private static VertexBuffer disc;
    private static VertexBuffer dustBuffer;
    private static VertexBuffer starsBuffer;

    /** Shared meshes for other client renderers. */
    static VertexBuffer sphere() { return sphere; }
    static VertexBuffer screenQuad() { return screenQuad; }

    private SpaceRenderer() {
    }

    static void setPlanetShader(ShaderInstance s) { planetShader = s; }
    static void setAtmosphereShader(ShaderInstance s) { atmosphereShader = s; }
    static void setSkyShader(ShaderInstance s) { skyShader = s; }
    static void setRingShader(ShaderInstance s) { ringShader = s; }
    static void setAtmoSkyShader(ShaderInstance s) { atmoSkyShader = s; }
    static void setFlareShader(ShaderInstance s) { flareShader = s; }
    static void setBlackHoleShader(ShaderInstance s) { blackHoleShader = s; }

    // Opacity the star proxy is drawn with; below a small threshold the star is skipped.
    private static float starOpacity = 1f;

    static void starOpacity(float v) { starOpacity = v; }

    // When set, the blend modes below use separate alpha factors instead of the plain colour blend.
    static boolean offscreen;
    // True while bodies are replayed against the LOD depth texture.
    private static boolean lodPass;

    /** Blend modes for the bodies. Offscreen, additive draws leave the destination alpha untouched. */
    static void opaque() { RenderSystem.disableBlend(); }
    static void additive() {
        RenderSystem.enableBlend();
        // Offscreen, source alpha gets factor ZERO and destination alpha ONE, so the target's
        // alpha is left exactly as it was.
        if (offscreen) RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        else RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }
    static void translucent() {
        RenderSystem.enableBlend();
        // Offscreen alpha accumulates as src + dst·(1 − srcAlpha), building coverage in the
        // destination alpha.
        if (offscreen) RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        else RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    // Up to four occluders for the body currently being drawn (discs nearer the eye), passed straight to the body shaders.
    private static final int MAX_OCCLUDERS = 4;
    private static final float[][] occluders = new float[MAX_OCCLUDERS][4];
    private static int occluderCount;
    // World units per proxy unit of the body being drawn, for the shaders' LOD test.
    private static float lodScale = 1f;

    private static final net.minecraft.resources.ResourceLocation CLOUDS_0 = dev.dratalio.Dratalio.id("textures/planet/clouds_0.png");
    private static final net.minecraft.resources.ResourceLocation CLOUDS_1 = dev.dratalio.Dratalio.id("textures/planet/clouds_1.png");
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> MISSING_TEXTURES = new java.util.HashSet<>();

    // Looks a planet texture up as a MipTexture, registering it (with any finished prefetch) on first use;
    // locations that never resolve to a MipTexture are remembered and skipped.
    private static MipTexture mipTexture(net.minecraft.resources.ResourceLocation loc) {
        // A location that once failed is never retried.
        if (MISSING_TEXTURES.contains(loc)) return null;
        net.minecraft.client.renderer.texture.TextureManager tm = net.minecraft.client.Minecraft.getInstance().getTextureManager();
        net.minecraft.client.renderer.texture.AbstractTexture t = tm.getTexture(loc, null);
        // getTexture with a null default returns null when nothing is registered. A non-MipTexture
        // under this location is replaced here.
        if (!(t instanceof MipTexture)) {
            tm.register(loc, new MipTexture(loc, takePrefetched(loc))); // uses the prefetched pixels when they are ready
            t = tm.getTexture(loc, null);
        }
        if (t instanceof MipTexture m) return m;
        // If registration still left no MipTexture, the location is remembered so later frames
        // skip it.
        MISSING_TEXTURES.add(loc);
        return null;
    }

    private static final java.util.Map<net.minecraft.resources.ResourceLocation, java.util.concurrent.CompletableFuture<NativeImage>> PREFETCH = new java.util.HashMap<>();
    /** Single daemon worker that reads prefetched textures. */
    private static java.util.concurrent.ExecutorService prefetchThread;

    /** Starts reading every texture a system needs on the worker thread. */
    static void prefetch(StarSystemDef sys) {
        if (sys == null) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.renderer.texture.TextureManager tm = mc.getTextureManager();
        net.minecraft.server.packs.resources.ResourceManager rm = mc.getResourceManager();
        // The worker is a single daemon thread, so it does not keep the game process alive on
        // exit.
        if (prefetchThread == null) prefetchThread = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread th = new Thread(r, "Dratalio texture prefetch");
            th.setDaemon(true);
            return th;
        });
        // Locations already pending, known missing or already loaded as a MipTexture are not
        // queued again.
        for (var loc : texturesOf(sys)) if (!PREFETCH.containsKey(loc)
                && !MISSING_TEXTURES.contains(loc) && !(tm.getTexture(loc, null) instanceof MipTexture))
            PREFETCH.put(loc, java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try {
                    return MipTexture.read(rm, loc);
                } catch (java.io.IOException | RuntimeException e) {
                    return null;
                }
            }, prefetchThread));
    }

    /** Registers at most one finished prefetch per call, so uploads are spread over frames. */
    static void uploadPrefetched() {
        if (PREFETCH.isEmpty()) return;
        net.minecraft.client.renderer.texture.TextureManager tm = net.minecraft.client.Minecraft.getInstance().getTextureManager();
        java.util.Iterator<java.util.Map.Entry<net.minecraft.resources.ResourceLocation, java.util.concurrent.CompletableFuture<NativeImage>>> it = PREFETCH.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Unfinished reads stay queued for a later call. A failed read is dropped without
            // using up this call's one upload.
            if (!e.getValue().isDone()) continue;
            it.remove();
            NativeImage image = e.getValue().getNow(null);
            if (image == null) continue;
            if (!(tm.getTexture(e.getKey(), null) instanceof MipTexture)) {
                tm.register(e.getKey(), new MipTexture(e.getKey(), image));
                return; // one texture per call bounds the upload work
            }
            // Another path registered this location first, so the prefetched pixels are closed.
            image.close(); // already registered — free the pixels
        }
    }

    /** Removes the prefetch of {@code loc} and returns its pixels if the read has finished, otherwise null. */
    private static NativeImage takePrefetched(net.minecraft.resources.ResourceLocation loc) {
        java.util.concurrent.CompletableFuture<NativeImage> f = PREFETCH.remove(loc);
        if (f == null) return null;
        // Only take a read that already finished; one still running is closed when it lands so its image is not leaked.
        if (f.isDone()) return f.getNow(null);
        // A read still running is dropped from the map, and its image is closed when it completes.
        f.thenAccept(img -> { if (img != null) img.close(); });
        return null;
    }

    // Every distinct surface texture a system draws, planets plus their moons, so the prefetch covers both.
    private static List<net.minecraft.resources.ResourceLocation> texturesOf(StarSystemDef sys) {
        List<net.minecraft.resources.ResourceLocation> out = new ArrayList<>();
        for (var p : Planets.inSystem(sys.index())) {
            addTexture(out, PlanetLook.of(p.id()).texture());
            for (var m : PlanetLook.moonsOf(p.id())) addTexture(out, m.texture());
        }
        return out;
    }

    private static void addTexture(List<net.minecraft.resources.ResourceLocation> out, String id) {
        var surface = dev.dratalio.Dratalio.id("textures/planet/" + id + ".png");
        if (!out.contains(surface)) out.add(surface);
        // The bump map uploads under its own name, so it needs its own prefetch.
        var height = dev.dratalio.Dratalio.id("textures/planet/" + id + "_height.png");
        // A height map is queued only for textures with a positive bump strength.
        if (PlanetLook.bumpOf(id) > 0 && !out.contains(height)) out.add(height);
    }

    private static String surfaceTexture(PlanetLook look) {
        // Falls back to the look's fallback id when the primary surface texture is not available
        // as a MipTexture.
        return mipTexture(dev.dratalio.Dratalio.id("textures/planet/" + look.texture() + ".png")) != null
                ? look.texture() : look.fallback();
    }

    /** One body to draw this frame — the star, a planet, a moon or a comet nucleus — with its distance from the eye. */
    private record Item(double dist, PlanetDef planet, PlanetLook.Moon moon, Vec3 moonPos, boolean home, SkyEvents.Comet comet) {}

    /** Vanilla path: proxies after the sky, the depth-tested pass after the level. Skipped while a shader pack is active. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // While a shader pack is active, another path drives renderSky and afterLevel instead.
        if (dev.dratalio.compat.Iris.packActive()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            render(event);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            afterLevel(event, false);
        }
    }

    /**
     * Everything a space pass needs for one frame, resolved once so all passes agree on the camera.
     *
     * @param time  the game time in ticks, wrapped
     */
    record Frame(StarSystemDef system, Vec3 eye, Matrix4f view, Matrix4f proj, float far, float time, Vec3 velocity) {}

    /**
     * Resolves this frame's space layer, or null when there is nothing to draw (no level, not a space dimension,
     * shaders not ready, or a non-finite pose). {@code report} sends the result to the debug overlay.
     */
    static Frame frame(RenderLevelStageEvent event, boolean report) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null) return null;
        StarSystemDef system = Planets.systemBySpace(level.dimension());
        // A flight pose, when present, overrides the system, eye, rotation and velocity.
        FlightClient.Pose pose = system != null ? FlightClient.pose() : null;
        if (pose != null) system = pose.system();
        if (system == null || !ready()) return null;
        Camera cam = event.getCamera();
        Vec3 camPos = cam.getPosition();
        Matrix4f proj = event.getProjectionMatrix();
        float far = farPlane(proj);
        Matrix4f view = view(event);
        // Wrapped so the float keeps its precision.
        float time = (level.getGameTime() % 4000000L);
        Vec3 eye = camPos;
        // Blocks per second.
        Vec3 velocity = mc.player != null ? mc.player.getDeltaMovement().scale(20.0) : Vec3.ZERO;
        if (pose != null) {
            eye = pose.eye(camPos);
            // The flight rotation's conjugate, its inverse, is applied on top of the camera view.
            view.rotate(new Quaternionf(pose.rot()).conjugate());
            velocity = pose.velocity();
        }
        // A non-finite eye, velocity or matrix yields no Frame, so no pass draws. The debug report
        // above still sees the invalid values.
        boolean valid = finite(eye) && finite(velocity) && finite(view) && finite(proj);
        if (report) dev.dratalio.client.DebugOverlay.space(pose != null, valid, eye, far, pose != null ? pose.rot() : null);
        return valid ? new Frame(system, eye, view, proj, far, time, velocity) : null;
    }

    /** Proxies and dust in the vanilla sky stage. */
    private static void render(RenderLevelStageEvent event) {
        Frame f = frame(event, true);
        if (f == null) return;
        beginState();
        drawSpace(f);
        if (ClientConfig.SPACE_DUST.get()) drawDust(f.eye, f.velocity, f.view, f.proj);
        endState();
        // Reads one pending GL error code after the sky pass for the debug overlay.
        dev.dratalio.client.DebugOverlay.glError(GL11.glGetError());
    }

    /** The sky and proxy bodies without dust; returns false when there is nothing to draw. */
    static boolean renderSky(RenderLevelStageEvent event) {
        Frame f = frame(event, true);
        if (f == null) return false;
        beginState();
        drawSpace(f);
        endState();
        return true;
    }

    /** The sky-stage proxy draws shared by both paths: the sky dome plus the distant bodies. */
    private static void drawSpace(Frame f) {
        StarSystemDef system = f.system;
        // A black-hole system replaces the sky dome with the hole's own shader.
        if (system.blackHole() && blackHoleShader != null) drawBlackHole(system, f.eye, f.view, f.proj, f.far);
        else if (ClientConfig.SPACE_SKY.get()) {
            drawSky(system, f.view, f.proj, f.far, 1f, false, f.eye, f.time, null);
            drawDistantStars(system, f.view, f.proj, f.far);
        }
        EndCycle.drawInSky(f.view, f.proj, false);
        if (ClientConfig.SPACE_BODIES.get()) {
            // The bodies sit at 0.45 of the far plane. Each shell drawn around them, up to 3.4
            // times the body radius, stays inside the far plane.
            drawBodies(system, f.eye, f.view, f.proj, f.far * 0.45f, f.time, 1f, null, 0f);
            drawFlare(system, f.eye, f.view, f.proj, f.far * 0.45f, f.time, 1f);
        }
    }

    /**
     * The pass after the level geometry. With {@code shaders} it draws the depth-tested dust; with Distant Horizons
     * LOD depth available and shader compatibility on, it replays the bodies against the LOD depth.
     */
    static void afterLevel(RenderLevelStageEvent event, boolean shaders) {
        DistantHorizons.LodDepth lod = DistantHorizons.lodDepth();
        // Without shader packs this pass has work only for the LOD replay, which needs LOD depth
        // and shader compatibility.
        if (!shaders && (lod == null || !ClientConfig.SHADER_COMPAT.get())) return;
        Frame f = frame(event, false);
        if (f == null) return;
        // Rebinds the main target, with its viewport, before drawing after the level.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        beginState();
        // The depth test keeps the dust behind terrain.
        if (shaders && ClientConfig.SPACE_DUST.get()) {
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthFunc(GL11.GL_LEQUAL);
            drawDust(f.eye, f.velocity, f.view, f.proj);
        }
        if (lod != null && ClientConfig.SHADER_COMPAT.get() && ClientConfig.SPACE_BODIES.get()
                && !f.system.blackHole()) drawLodPass(f, lod);
        endState();
    }

    /** Replays the bodies with the LOD depth texture bound, so the shaders can test against LOD terrain. */
    private static void drawLodPass(Frame f, DistantHorizons.LodDepth lod) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // The columns of the LOD inverse projection, for reconstructing positions from LOD depth in the shaders.
        Matrix4f inv = lod.projInverse();
        Vector4f c0 = inv.getColumn(0, new Vector4f());
        Vector4f c1 = inv.getColumn(1, new Vector4f());
        Vector4f c2 = inv.getColumn(2, new Vector4f());
        Vector4f c3 = inv.getColumn(3, new Vector4f());
        // These shaders are non-null here because frame() returns a Frame only after ready() has
        // checked them.
        for (ShaderInstance sh : new ShaderInstance[] {planetShader, atmosphereShader, ringShader}) {
            // Inverse screen size and the depth-range convention.
            sh.safeGetUniform("LodView").set(
                    1f / Math.max(1, main.width), 1f / Math.max(1, main.height),
                    lod.zeroToOne() ? 1f : 0f, 0f);
            sh.safeGetUniform("LodInv0").set(c0.x, c0.y, c0.z, c0.w);
            sh.safeGetUniform("LodInv1").set(c1.x, c1.y, c1.z, c1.w);
            sh.safeGetUniform("LodInv2").set(c2.x, c2.y, c2.z, c2.w);
            sh.safeGetUniform("LodInv3").set(c3.x, c3.y, c3.z, c3.w);
        }
        // Sampler 3 is reserved for the LOD depth during the replay.
        RenderSystem.setShaderTexture(3, lod.texture());
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        // Every body fragment sits at the far plane, so it passes only where nothing nearer was drawn.
        GL11.glDepthRange(1.0, 1.0);
        lodPass = true;
        try {
            drawBodies(f.system, f.eye, f.view, f.proj, f.far * 0.45f, f.time, 1f, null, 0f);
        } finally {
            lodPass = false;
            GL11.glDepthRange(0.0, 1.0);
            RenderSystem.setShaderTexture(3, 0);
        }
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private static boolean finite(Matrix4f m) {
        return m.isFinite();
    }
    static boolean ready() {
        // The flare, black-hole and sky-atmosphere shaders are optional. They are checked where
        // they are used.
        if (planetShader == null || atmosphereShader == null || skyShader == null || ringShader == null) return false;
        float realism = ClientConfig.LIGHTING.get() == ClientConfig.Lighting.REALISTIC ? 1f : 0f;
        // The lighting mode is pushed every frame, so a config change applies immediately.
        planetShader.safeGetUniform("Lighting").set(realism);
        atmosphereShader.safeGetUniform("Lighting").set(realism);
        // The shared meshes are built on the first ready call. sphere() and screenQuad() return
        // null before that.
        if (sphere == null) sphere = buildSphere(40, 80);
        if (disc == null) disc = buildDisc(96);
        if (screenQuad == null) screenQuad = buildScreenQuad();
        return true;
    }

    /** Distance to the far plane, from unprojecting the centre of the far clip plane. */
    static float farPlane(Matrix4f proj) {
        // Unprojects the centre of the far clip plane (NDC z = 1) back to view space. Its length
        // after the divide by w is the far distance.
        Vector4f p = new Matrix4f(proj).invert().transform(new Vector4f(0.0F, 0.0F, 1.0F, 1.0F));
        float far = Math.abs(p.w) > 1e-9F ? new Vector3f(p.x, p.y, p.z).div(p.w).length() : 0F;
        // Implausible or non-finite values fall back to 512.
        if (!(far > 32f) || far > 100000f) far = 512f;
        return far;
    }

    static Matrix4f view(RenderLevelStageEvent event) {
        // Under a pack the event's model-view matrix is used; otherwise the camera rotation.
        return dev.dratalio.compat.Iris.packActive()
                ? new Matrix4f(event.getModelViewMatrix())
                : cameraView(event.getCamera());
    }

    static Matrix4f cameraView(Camera cam) {
        // The rotation's conjugate is its inverse.
        return new Matrix4f().rotation(new Quaternionf(cam.rotation()).conjugate());
    }

    static void beginState() {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    // Restores the vanilla blend, cull and depth state after the space draws.
    static void endState() {
        // Culling was disabled in beginState, so triangle winding does not matter for these
        // meshes.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Draws the star, comet nucleus, planets and moons farthest first. {@code home} is drawn with {@code homeOpacity}
     * and skipped when that is near zero; per-body occluders are only computed while fading or with a home body.
     */
    static void drawBodies(StarSystemDef system, Vec3 eye, Matrix4f view, Matrix4f proj, float proxyDist, float time, float opacity, PlanetDef home, float homeOpacity) {
        List<Item> items = new ArrayList<>();
        double starDist = eye.distanceTo(system.starPos());
        // The star is listed only when the eye is more than 1% outside its radius. Planets and
        // moons below use 0.1%.
        if (starDist > system.starRadius() * 1.01) items.add(new Item(starDist, null, null, null, false, null));
        var comet = ClientConfig.COMETS.get() ? SkyEvents.comet(system, time) : null;
        if (comet != null) {
            double cd = eye.distanceTo(comet.pos());
            if (cd > 90.9) items.add(new Item(cd, null, null, null, false, comet)); // outside the nucleus
        }
        for (PlanetDef p : Planets.inSystem(system.index())) {
            boolean isHome = p == home;
            double d = eye.distanceTo(p.spacePos());
            // The home planet is left out entirely once its opacity is at or below 0.004.
            if (d > p.radius() * 1.001 && (!isHome || homeOpacity > 0.004f)) items.add(new Item(d, p, null, null, isHome, null));
            for (PlanetLook.Moon m : PlanetLook.moonsOf(p.id())) {
                Vec3 mp = moonPosition(p, m, time);
                double md = eye.distanceTo(mp);
                if (md > m.radius() * 1.001) items.add(new Item(md, p, m, mp, false, null));
            }
        }
        // Depth testing is off during these draws (beginState), so farthest-first painting is what
        // lets nearer bodies cover farther ones.
        items.sort(Comparator.comparingDouble(Item::dist).reversed());
        // Occluders are computed only when a body fades or a home body is drawn. Fully opaque
        // bodies drawn in order already cover each other.
        boolean cut = opacity < 0.999f || home != null;
        float[][] discs = cut ? discs(system, items, eye, view) : null;
        for (int idx = 0; idx < items.size(); idx++) {
            Item item = items.get(idx);
            if (cut) occludersFor(discs, idx);
            if (item.comet() != null) drawNucleus(item.comet(), eye, view, proj, proxyDist, time, opacity);
            else if (item.moon() != null) drawMoon(system, item, eye, view, proj, proxyDist, time, opacity);
            else if (item.planet() == null) { if (!system.blackHole() && starOpacity > 0.004f) drawStar(system, eye, view, proj, proxyDist, time); }
            else drawPlanet(system, item.planet(), eye, view, proj, proxyDist, time, item.home ? homeOpacity : opacity);
        }
        // Clears the occluders so any later drawMesh call this frame, such as the sky or the
        // flare, sees every slot disabled.
        occluderCount = 0;
    }

    /** Pre-computes each body's sky disc once per frame: {@code dx, dy, dz, angular radius, hides, angular extent} in view space. */
    private static float[][] discs(StarSystemDef system, List<Item> items, Vec3 eye, Matrix4f view) {
        float[][] out = new float[items.size()][];
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            Vec3 c;
            double radius;
            double extent; // the body's full drawn footprint, including rings or corona
            boolean hides = true;
            if (it.comet() != null) { c = it.comet().pos(); radius = extent = SkyEvents.NUCLEUS_RADIUS; hides = false; } // never occludes
            else if (it.moon() != null) { c = it.moonPos(); radius = extent = it.moon().radius(); }
            else if (it.planet() != null) {
                // The extent grows to the atmosphere or the ring, whichever reaches farther.
                c = it.planet().spacePos();
                radius = it.planet().radius();
                PlanetLook.Ring r = PlanetLook.ringOf(it.planet().id());
                // These extents match what drawPlanet draws: the atmosphere shell at entryRadius
                // and the ring disc at radius·outer. The star's 3.4 below matches its corona
                // shell.
                extent = Math.max(it.planet().entryRadius(), r != null ? radius * r.outer() : radius);
            }
            else { c = system.starPos(); radius = system.starRadius(); extent = radius * 3.4; hides = !system.blackHole() && starOpacity > 0.004f; }
            Vec3 rel = c.subtract(eye);
            double d = rel.length();
            Vector3f dir = view.transformDirection(new Vector3f((float) rel.x, (float) rel.y, (float) rel.z), new Vector3f()).normalize();
            // Both angles are asin(size/distance), clamped to 1 so an eye inside the extent gets
            // π/2 instead of NaN. A radius of 6000 at 600000 gives about 0.01 rad.
            out[i] = new float[] {dir.x, dir.y, dir.z, (float) Math.asin(Math.min(1, radius / d)), hides ? 1f : 0f, (float) Math.asin(Math.min(1, extent / d))};
        }
        return out;
    }

    /**
     * Fills {@code occluders} with up to four nearer discs that overlap the body at {@code idx}. {@code discs} is in
     * farthest-first order, so scanning from the end walks nearest first.
     */
    private static void occludersFor(float[][] discs, int idx) {
        occluderCount = 0;
        float[] self = discs[idx];
        // At most MAX_OCCLUDERS are taken, which also keeps add() inside the occluders array. When
        // there are more, the nearest ones win.
        for (int j = discs.length - 1; j > idx && occluderCount < MAX_OCCLUDERS; j--) {
            float[] o = discs[j];
            if (o[4] < 0.5f) continue; // this body hides nothing
            double cos = self[0] * o[0] + self[1] * o[1] + self[2] * o[2];
            // Overlap test on angles: the gap between the two centres is below this body's full
            // extent plus the nearer disc's radius. For example, 0.010 rad apart with extent 0.006
            // and radius 0.005 gives 0.010 < 0.011, so it counts. The clamp keeps acos defined
            // when rounding pushes the dot product past ±1.
            if (Math.acos(Math.max(-1, Math.min(1, cos))) < self[5] + o[3]) add(o);
        }
    }

    /** Adds one occluder as its direction and the cosine of its slightly shrunk angular radius. */
    private static void add(float[] disc) {
        float[] o = occluders[occluderCount++];
        o[0] = disc[0];
        o[1] = disc[1];
        o[2] = disc[2];
        // The 0.997 shrink pulls the occluder edge slightly inside the body's true rim.
        o[3] = (float) Math.cos(disc[3] * 0.997);
    }

    static void drawSky(StarSystemDef sys, Matrix4f view, Matrix4f proj, float far, float fade, boolean blendAdd, Vec3 eye, float time, float[] meteor) {
        float[] n = sys.nebula();
        Vector3f nebDir = new Vector3f(sys.nebulaDir()).normalize();
        Vector3f galaxy = new Vector3f(sys.galaxyDir()).normalize();
        if (blendAdd) additive(); else opaque();
        ShaderInstance sh = skyShader;
        sh.safeGetUniform("Fade").set(fade);
        boolean dark = sys.blackHole();
        sh.safeGetUniform("Style").set(
                ClientConfig.NEBULA_INTENSITY.get().floatValue(), 1f + sys.index() * 5.3f,
                // a black-hole system shows far fewer stars
                ClientConfig.STAR_DENSITY.get().floatValue() * (dark ? 0.06f : 1f),
                // and no galaxy band
                dark ? 0f : ClientConfig.GALAXY_INTENSITY.get().floatValue());
        sh.safeGetUniform("NebulaA").set(n[0], n[1], n[2]);
        sh.safeGetUniform("NebulaB").set(n[3], n[4], n[5]);
        sh.safeGetUniform("NebulaDir").set(nebDir.x, nebDir.y, nebDir.z);
        sh.safeGetUniform("GalaxyDir").set(galaxy.x, galaxy.y, galaxy.z);
        // Wall-clock seconds, wrapped hourly to keep float precision.
        float seconds = (net.minecraft.Util.getMillis() % 3_600_000L) / 1000f;
        var comet = ClientConfig.COMETS.get() ? SkyEvents.comet(sys, time) : null;
        sh.safeGetUniform("Life").set(seconds, ClientConfig.VARIABLE_STARS.get() ? 1f : 0f,
                comet != null ? (float) comet.activity() : 0f, 0f);
        // Comet positions are passed eye-relative at a thousandth scale.
        if (comet != null) {
            Vec3 nucleus = comet.pos().subtract(eye).scale(0.001);
            sh.safeGetUniform("Comet").set((float) nucleus.x, (float) nucleus.y, (float) nucleus.z, (float) (comet.coma() * 0.001));
            sh.safeGetUniform("CometTail").set((float) comet.antiSun().x, (float) comet.antiSun().y, (float) comet.antiSun().z, (float) (comet.ionLen() * 0.001));
            // Five points along the comet's path for the shader's tail.
            for (int i = 0; i < 5; i++) {
                Vec3 p = comet.path()[i].subtract(eye).scale(0.001);
                sh.safeGetUniform("CometP" + (i + 1)).set((float) p.x, (float) p.y, (float) p.z, 0f);
            }
        } else sh.safeGetUniform("Comet").set(0f, 0f, 0f, 0f);
        if (meteor != null) {
            sh.safeGetUniform("MeteorA").set(meteor[0], meteor[1], meteor[2], meteor[3]);
            sh.safeGetUniform("MeteorB").set(meteor[4], meteor[5], meteor[6], meteor[7]);
        }
        else sh.safeGetUniform("MeteorB").set(1f, 0f, 0f, 0f);
        // The unit sphere scaled to 0.8 of the far plane keeps the dome inside it, so the dome is
        // not clipped.
        drawMesh(sphere, sh, new Matrix4f(view).scale(far * 0.8f), proj);
    }

    private static void drawBlackHole(StarSystemDef sys, Vec3 eye, Matrix4f view, Matrix4f proj, float far) {
        float[] n = sys.nebula();
        Vector3f nebDir = new Vector3f(sys.nebulaDir()).normalize();
        boolean stars = ClientConfig.SPACE_SKY.get();
        opaque();
        ShaderInstance sh = blackHoleShader;
        sh.safeGetUniform("Style").set(
                stars ? ClientConfig.NEBULA_INTENSITY.get().floatValue() : 0f, 1f + sys.index() * 5.3f,
                stars ? ClientConfig.STAR_DENSITY.get().floatValue() * 0.06f : 0f, 0f);
        sh.safeGetUniform("NebulaA").set(n[0], n[1], n[2]);
        sh.safeGetUniform("NebulaB").set(n[3], n[4], n[5]);
        sh.safeGetUniform("NebulaDir").set(nebDir.x, nebDir.y, nebDir.z);

        // Hole position relative to the eye, in units of its radius.
        Vec3 rel = sys.starPos().subtract(eye).scale(1.0 / sys.starRadius());
        sh.safeGetUniform("HolePos").set((float) rel.x, (float) rel.y, (float) rel.z);
        double[] dn = dev.dratalio.quantum.BlackHole.DISK_NORMAL;
        sh.safeGetUniform("DiskNormal").set((float) dn[0], (float) dn[1], (float) dn[2]);
        float seconds = (net.minecraft.Util.getMillis() % 3_600_000L) / 1000f;
        sh.safeGetUniform("DiskParams").set(seconds, 12f, 1f, 1f);
        drawMesh(sphere, sh, new Matrix4f(view).scale(far * 0.8f), proj);
    }

    /** The star as a self-lit proxy sphere at {@code proxyDist}, plus an additive corona. */
    private static void drawStar(StarSystemDef sys, Vec3 camPos, Matrix4f view, Matrix4f proj, float proxyDist, float time) {
        Vec3 rel = sys.starPos().subtract(camPos);
        double dist = rel.length();
        // Because r/proxyDist equals radius/dist, the apparent size is unchanged. For example, far
        // 512 gives proxyDist 230.4; a star of radius 50000 at 5,000,000 then becomes r ≈ 2.304,
        // at scale 4.608e-5.
        float scale = (float) (proxyDist / dist);            // shrink the star so it sits at proxyDist with the same apparent size
        // lodScale (dist/proxyDist) must be set before each body's drawMesh. drawMesh reads the
        // shared field, and the corona, atmosphere and rings reuse the value of the body just set.
        lodScale = 1f / scale;

        float r = (float) (sys.starRadius() * scale);
        Vector3f center = new Vector3f((float) (rel.x / dist), (float) (rel.y / dist), (float) (rel.z / dist)).mul(proxyDist);

        int col = sys.starColor();
        // The star is self-lit, so its sun direction is fixed toward the viewer.
        Vector3f sunView = new Vector3f(0, 0, 1);
        if (starOpacity < 1f) translucent(); else opaque();
        ShaderInstance sh = planetShader;
        // Style mode 2 is the star.
        sh.safeGetUniform("Style").set(0.0F, 2.0F, 0.0F, time);
        sh.safeGetUniform("Look").set(0.0F, 0.0F, 0.0F, sys.index() * 3.7F);
        sh.safeGetUniform("ColorA").set(PlanetLook.r(col), PlanetLook.g(col), PlanetLook.bl(col));
        sh.safeGetUniform("ColorB").set(PlanetLook.r(col) * 0.55F, PlanetLook.g(col) * 0.45F, PlanetLook.bl(col) * 0.35F);
        sh.safeGetUniform("ColorC").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("AtmoColor").set(0.0F, 0.0F, 0.0F, 0.0F);
        sh.safeGetUniform("SunDirView").set(sunView.x, sunView.y, sunView.z);
        sh.safeGetUniform("Opacity").set(starOpacity);
        sh.safeGetUniform("Bump").set(0f);
        drawMesh(sphere, sh, new Matrix4f(view).translate(center).scale(r), proj);

        // Corona shell.
        float rs = r * 3.4f;
        additive();
        ShaderInstance at = atmosphereShader;
        Vector3f cView = view.transformPosition(new Vector3f(center), new Vector3f());
        at.safeGetUniform("PlanetCenterView").set(cView.x, cView.y, cView.z);
        at.safeGetUniform("Radii").set(r, rs, 1.0F, time);
        at.safeGetUniform("AtmoColor").set(PlanetLook.r(col), PlanetLook.g(col), PlanetLook.bl(col), starOpacity);
        at.safeGetUniform("SunDirView").set(sunView.x, sunView.y, sunView.z);
        drawMesh(sphere, at, new Matrix4f(view).translate(center).scale(rs), proj);
    }

    /**
     * Draws one planet proxy: the ring's back half, the textured surface, the additive atmosphere shell and the
     * ring's front half. Skipped while its surface or cloud texture is missing.
     */
    private static void drawPlanet(StarSystemDef sys, PlanetDef planet, Vec3 camPos, Matrix4f view, Matrix4f proj, float proxyDist, float time, float opacity) {
        PlanetLook look = PlanetLook.of(planet.id());
        PlanetLook.Ring ring = PlanetLook.ringOf(planet.id());
        Vec3 rel = planet.spacePos().subtract(camPos);
        double dist = rel.length();
        float scale = (float) (proxyDist / dist);            // shrink the planet so it sits at proxyDist with the same apparent size
        lodScale = 1f / scale;
        float r = (float) (planet.radius() * scale);
        float rs = (float) (planet.entryRadius() * scale);
        Vector3f center = new Vector3f((float) (rel.x / dist), (float) (rel.y / dist), (float) (rel.z / dist)).mul(proxyDist);
        Vector3f cView = view.transformPosition(new Vector3f(center), new Vector3f());
        // Sun direction in view space.
        Vec3 sun = sys.starPos().subtract(planet.spacePos()).normalize();
        Vector3f sunView = view.transformDirection(new Vector3f((float) sun.x, (float) sun.y, (float) sun.z), new Vector3f());
        // Spin is time·spinSpeed wrapped to one turn, so the float angle stays small.
        float spin = (float) ((time * look.spinSpeed()) % (Math.PI * 2));

        // Ring back half.
        if (ring != null) drawRing(ring, view, proj, center, cView, r, sun, true, opacity);

        String texture = surfaceTexture(look);
        var texLoc = dev.dratalio.Dratalio.id("textures/planet/" + texture + ".png");
        var surfaceTex = mipTexture(texLoc);
        var cloudTex = mipTexture(look.cloudMap() == 1 ? CLOUDS_1 : CLOUDS_0);
        if (surfaceTex == null || cloudTex == null) return;

        // Cloud drift completes one cycle every 1/1.5e-5 ≈ 66,667 ticks.
        float drift = (float) (time * 1.5e-5 % 1.0); // cloud drift
        if (opacity < 0.999f) translucent(); else opaque();
        ShaderInstance sh = planetShader;
        sh.safeGetUniform("Style").set(look.style(), 0.0F, spin, time);
        sh.safeGetUniform("Look").set(look.cities(), look.cloud(), look.atmoStrength(), look.seed());
        float[] aurora = look.atmoStrength() > 0.0F ? PlanetLook.auroraOf(planet.id()) : new float[] {0f, 0f};
        sh.safeGetUniform("ColorA").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("ColorB").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("ColorC").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("AtmoColor").set(PlanetLook.r(look.atmo()), PlanetLook.g(look.atmo()), PlanetLook.bl(look.atmo()), 1.0F);
        sh.safeGetUniform("SunDirView").set(sunView.x, sunView.y, sunView.z);
        sh.safeGetUniform("Opacity").set(opacity);
        // The bump strength is looked up from the primary texture id, while the height map is
        // fetched under the texture actually drawn, which may be the fallback.
        float bump = bindHeight(texture, PlanetLook.bumpOf(look.texture()));
        sh.safeGetUniform("Bump").set(bump);
        // Mip level from how many surface texels fall on one screen pixel.
        Minecraft mc = Minecraft.getInstance();
        // The angle one screen pixel spans, since m11 is cot(fov/2). With a 70° fov (m11 ≈ 1.428)
        // and a 1080-pixel window this is about 0.0013 rad.
        float pixelAngle = 1f / (Math.abs(proj.m11()) * mc.getWindow().getHeight() * 0.5f);
        // A texture w texels wide wraps 2π of longitude, so one texel spans 2π·radius/w. At
        // dist/radius = 100 and w = 2048 that gives 0.0013·100·2048/2π ≈ 42 texels per pixel.
        double texelsPerPixel = pixelAngle * (dist / planet.radius()) * surfaceTex.width() / (Math.PI * 2);
        // Mip level is log2 of texels per pixel, never below 0. The 42 above gives about level
        // 5.4.
        float lod = (float) Math.max(Math.log(Math.max(texelsPerPixel, 1.0)) / Math.log(2.0), 0.0);
        sh.safeGetUniform("Extra").set(drift, lod, aurora[0], aurora[1]);

        RenderSystem.setShaderTexture(0, surfaceTex.getId());
        RenderSystem.setShaderTexture(1, cloudTex.getId());
        drawMesh(sphere, sh, new Matrix4f(view).translate(center).scale(r), proj);

        // Atmosphere shell, additive.
        if (look.atmoStrength() > 0.0F) {
            additive();
            ShaderInstance at = atmosphereShader;
            at.safeGetUniform("PlanetCenterView").set(cView.x, cView.y, cView.z);
            at.safeGetUniform("Radii").set(r, rs, 0.0F, 0.0F);
            at.safeGetUniform("AtmoColor").set(
                    PlanetLook.r(look.atmo()) * opacity, PlanetLook.g(look.atmo()) * opacity,
                    PlanetLook.bl(look.atmo()) * opacity, look.atmoStrength());
            at.safeGetUniform("SunDirView").set(sunView.x, sunView.y, sunView.z);
            drawMesh(sphere, at, new Matrix4f(view).translate(center).scale(rs), proj);
        }

        // Ring front half.
        if (ring != null) drawRing(ring, view, proj, center, cView, r, sun, false, opacity);
    }

    /** Where a moon sits at {@code time}: a circular orbit about its parent, its plane tilted by {@code incl} about the x-axis. */
    private static Vec3 moonPosition(PlanetDef p, PlanetLook.Moon m, float time) {
        // The period is in ticks, like time. At time = period/4 with phase 0 the moon sits at (0,
        // orbit·sin incl, orbit·cos incl) from its parent. With incl 0 the orbit lies in the XZ
        // plane.
        double a = m.phase() + Math.PI * 2 * time / m.period();
        double x = Math.cos(a) * m.orbit(), s = Math.sin(a) * m.orbit();
        return p.spacePos().add(x, s * Math.sin(m.incl()), s * Math.cos(m.incl()));
    }

    /** A moon, drawn like a planet but without atmosphere or rings. Skipped while its textures are missing. */
    private static void drawMoon(StarSystemDef sys, Item item, Vec3 camPos, Matrix4f view, Matrix4f proj, float proxyDist, float time, float opacity) {
        PlanetLook.Moon moon = item.moon();
        Vec3 rel = item.moonPos().subtract(camPos);
        double dist = rel.length();
        float scale = (float) (proxyDist / dist);
        lodScale = 1f / scale;
        float r = moon.radius() * scale;
        Vector3f center = new Vector3f((float) (rel.x / dist), (float) (rel.y / dist), (float) (rel.z / dist)).mul(proxyDist);

        Vec3 sun = sys.starPos().subtract(item.moonPos()).normalize();
        Vector3f sunView = view.transformDirection(new Vector3f((float) sun.x, (float) sun.y, (float) sun.z), new Vector3f());
        // The moon turns with its orbit.
        float spin = (float) ((moon.phase() + Math.PI * 2 * time / moon.period()) % (Math.PI * 2));

        var surfaceTex = mipTexture(dev.dratalio.Dratalio.id("textures/planet/" + moon.texture() + ".png"));
        var cloudTex = mipTexture(CLOUDS_0);
        if (surfaceTex == null || cloudTex == null) return;

        if (opacity < 0.999f) translucent(); else opaque();
        ShaderInstance sh = planetShader;
        // Style 5 is a bare textured body.
        sh.safeGetUniform("Style").set(5.0F, 0.0F, spin, time);
        sh.safeGetUniform("Look").set(0.0F, 0.0F, 0.0F, 0.0F);
        sh.safeGetUniform("ColorA").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("ColorB").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("ColorC").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("AtmoColor").set(0.0F, 0.0F, 0.0F, 0.0F);
        sh.safeGetUniform("SunDirView").set(sunView.x, sunView.y, sunView.z);
        sh.safeGetUniform("Opacity").set(opacity);
        float bump = bindHeight(moon.texture(), PlanetLook.bumpOf(moon.texture()));
        sh.safeGetUniform("Bump").set(bump);
        Minecraft mc = Minecraft.getInstance();
        float pixelAngle = 1f / (Math.abs(proj.m11()) * mc.getWindow().getHeight() * 0.5f);
        double texelsPerPixel = pixelAngle * (dist / moon.radius()) * surfaceTex.width() / (Math.PI * 2);
        float lod = (float) Math.max(Math.log(Math.max(texelsPerPixel, 1.0)) / Math.log(2.0), 0.0);
        sh.safeGetUniform("Extra").set(0.0F, lod, 0.0F, 0.0F);

        RenderSystem.setShaderTexture(0, surfaceTex.getId());
        RenderSystem.setShaderTexture(1, cloudTex.getId());
        drawMesh(sphere, sh, new Matrix4f(view).translate(center).scale(r), proj);
    }

    /**
     * A comet's nucleus, a textured body of radius 90 lit from the sunward side. It fades out between 1500 and 3000
     * blocks and is skipped when smaller than about a pixel and a half.
     */
    private static void drawNucleus(SkyEvents.Comet comet, Vec3 camPos, Matrix4f view, Matrix4f proj, float proxyDist, float time, float opacity) {
        Vec3 rel = comet.pos().subtract(camPos);
        double dist = rel.length();
        float r = (float) (SkyEvents.NUCLEUS_RADIUS * proxyDist / dist);
        lodScale = (float) (dist / proxyDist);
        Vector3f center = new Vector3f((float) (rel.x / dist), (float) (rel.y / dist), (float) (rel.z / dist)).mul(proxyDist);
        // Light comes from the side opposite the anti-sun direction.
        Vec3 sun = comet.antiSun().scale(-1);
        Vector3f sunView = view.transformDirection(new Vector3f((float) sun.x, (float) sun.y, (float) sun.z), new Vector3f());

        Minecraft mc = Minecraft.getInstance();
        float pixelAngle = 1f / (Math.abs(proj.m11()) * mc.getWindow().getHeight() * 0.5f);
        // Full opacity out to 1500 blocks, half at 2250, none from 3000.
        opacity *= (float) Mth.clamp((3000.0 - dist) / 1500.0, 0.0, 1.0);
        // Also skipped when the 90-block radius spans less than 1.5 pixels.
        if (opacity <= 0.004f || SkyEvents.NUCLEUS_RADIUS / dist < 1.5 * pixelAngle) return;

        var surfaceTex = mipTexture(dev.dratalio.Dratalio.id("textures/planet/nyx.png"));
        var cloudTex = mipTexture(CLOUDS_0);
        if (surfaceTex == null || cloudTex == null) return;
        RenderSystem.setShaderTexture(0, surfaceTex.getId());
        RenderSystem.setShaderTexture(1, cloudTex.getId());
        float bump = bindHeight("nyx", PlanetLook.bumpOf("nyx"));
        double texelsPerPixel = pixelAngle * (dist / SkyEvents.NUCLEUS_RADIUS) * surfaceTex.width() / (Math.PI * 2);
        float lod = (float) Math.max(Math.log(Math.max(texelsPerPixel, 1.0)) / Math.log(2.0), 0.0);
        if (opacity < 0.999f) translucent(); else opaque();
        ShaderInstance sh = planetShader;
        sh.safeGetUniform("Style").set(5.0F, 0.0F, (float) (time * 0.0004 % (Math.PI * 2)), time);
        sh.safeGetUniform("Look").set(0.0F, 0.0F, 0.0F, 0.0F);
        sh.safeGetUniform("Extra").set(0.0F, lod, 0.0F, 0.0F);
        sh.safeGetUniform("ColorA").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("ColorB").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("ColorC").set(1.0F, 1.0F, 1.0F);
        sh.safeGetUniform("AtmoColor").set(0.0F, 0.0F, 0.0F, 0.0F);
        sh.safeGetUniform("SunDirView").set(sunView.x, sunView.y, sunView.z);
        sh.safeGetUniform("Opacity").set(opacity);
        sh.safeGetUniform("Bump").set(bump);
        drawMesh(sphere, sh, new Matrix4f(view).translate(center).scale(r), proj);
    }

    /** Binds the height map for a surface to sampler 2 and returns the bump strength, or 0 when there is none. */
    private static float bindHeight(String textureId, float strength) {
        if (strength <= 0F) return 0F;
        var h = mipTexture(dev.dratalio.Dratalio.id("textures/planet/" + textureId + "_height.png"));
        if (h == null) return 0F;
        RenderSystem.setShaderTexture(2, h.getId());
        return strength;
    }

    /**
     * Draws the star's lens flare additively over the whole screen. Skipped in black-hole systems, near the star,
     * when a planet or moon stands between the eye and the star, or when the star is well off screen.
     */
    static void drawFlare(StarSystemDef sys, Vec3 eye, Matrix4f view, Matrix4f proj, float proxyDist, float time, float strength) {
        if (flareShader == null || screenQuad == null) return;
        float k = strength * ClientConfig.FLARE_INTENSITY.get().floatValue();
        if (k <= 0.003f || sys.blackHole()) return;
        Vec3 rel = sys.starPos().subtract(eye);
        double dist = rel.length();
        // Within 1.05 star radii there is no flare.
        if (dist < sys.starRadius() * 1.05) return;
        Vec3 dir = rel.scale(1 / dist);
        if (occludedByBody(sys, eye, dir, dist, time)) return;
        // Project the star's direction to screen; behind the camera there is no flare.
        Vector4f clip = new Vector4f((float) dir.x * proxyDist, (float) dir.y * proxyDist, (float) dir.z * proxyDist, 1f);
        new Matrix4f(proj).mul(view).transform(clip);
        if (clip.w <= 0f) return;
        float sx = clip.x / clip.w, sy = clip.y / clip.w;
        // Stars more than 1.6 NDC off-axis give no flare. A star just off the edge, up to 1.6,
        // still does.
        if (Math.abs(sx) > 1.6f || Math.abs(sy) > 1.6f) return; // far off screen
        // Apparent size of the star in NDC; larger stars give a stronger flare.
        float angular = (float) Math.asin(Math.min(1, sys.starRadius() / dist));
        // tan(angle)·m11 is the star's half-height in NDC.
        float sunNdc = (float) Math.tan(angular) * Math.abs(proj.m11());
        var win = net.minecraft.client.Minecraft.getInstance().getWindow();
        float aspect = (float) win.getWidth() / Math.max(1, win.getHeight());
        // sunNdc 0 gives the 0.6 minimum, 0.05 gives 0.8, and 0.1 or more gives the full 1.0.
        k *= net.minecraft.util.Mth.clamp(0.6f + sunNdc * 4f, 0.6f, 1f);
        int col = sys.starColor();
        additive();
        ShaderInstance sh = flareShader;
        sh.safeGetUniform("SunPos").set(sx, sy);
        sh.safeGetUniform("FlareParams").set(aspect, k, sunNdc, time);
        sh.safeGetUniform("SunColor").set(PlanetLook.r(col), PlanetLook.g(col), PlanetLook.bl(col));
        // The quad's corners are already in clip space.
        drawMesh(screenQuad, sh, new Matrix4f(), new Matrix4f());
    }

    /** Whether any planet or moon of the system stands between the eye and the star. */
    private static boolean occludedByBody(StarSystemDef sys, Vec3 eye, Vec3 dir, double starDist, float time) {
        for (PlanetDef p : Planets.inSystem(sys.index())) {
            // Radii shrunk to 0.99 keep a body just grazing the line of sight from hiding the
            // flare.
            if (hits(eye, dir, starDist, p.spacePos(), p.radius() * 0.99)) return true;
            for (PlanetLook.Moon m : PlanetLook.moonsOf(p.id()))
                if (hits(eye, dir, starDist, moonPosition(p, m, time), m.radius() * 0.99)) return true;
        }
        return false;
    }

    private static boolean hits(Vec3 eye, Vec3 dir, double maxDist, Vec3 center, double radius) {
        Vec3 oc = center.subtract(eye);
        // dir must be unit length, so t is the distance along the ray to the point nearest the
        // centre.
        double t = oc.dot(dir);
        // Only a body whose nearest point lies between the eye and the star can block it.
        if (t <= 0 || t >= maxDist) return false;
        // The squared distance from the centre to the ray, |oc|² − t², is compared with radius².
        return (oc.lengthSqr() - t * t) < radius * radius;
    }

    /** Draws the ring disc around a planet proxy; {@code backPass} selects the half behind the planet. */
    private static void drawRing(PlanetLook.Ring ring, Matrix4f view, Matrix4f proj, Vector3f center, Vector3f cView, float planetR, Vec3 sun, boolean backPass, float opacity) {
        // The ring is tilted about Z, then yawed about Y. The conjugate below takes the world sun
        // direction into the ring's own frame.
        Quaternionf q = new Quaternionf().rotateZ(ring.tilt()).rotateY(ring.yaw());
        // The sun in ring-local space.
        Vector3f sunLocal = new Vector3f((float) sun.x, (float) sun.y, (float) sun.z);
        new Quaternionf(q).conjugate().transform(sunLocal);

        translucent();
        ShaderInstance sh = ringShader;
        sh.safeGetUniform("PlanetCenterView").set(cView.x, cView.y, cView.z);
        // Radii are given relative to the disc, which is scaled to the outer radius. inner 1.5 and
        // outer 2.5 give 0.6 and 0.4.
        sh.safeGetUniform("RingParams").set(ring.inner() / ring.outer(), 1f / ring.outer(), ring.alpha() * opacity, backPass ? 1f : 0f);
        sh.safeGetUniform("RingColorA").set(PlanetLook.r(ring.colA()), PlanetLook.g(ring.colA()), PlanetLook.bl(ring.colA()));
        sh.safeGetUniform("RingColorB").set(PlanetLook.r(ring.colB()), PlanetLook.g(ring.colB()), PlanetLook.bl(ring.colB()));
        sh.safeGetUniform("SunDirLocal").set(sunLocal.x, sunLocal.y, sunLocal.z);
        // The disc spans planetR·outer, the same extent discs() uses for occlusion.
        drawMesh(disc, sh, new Matrix4f(view).translate(center).rotate(q).scale(planetR * ring.outer()), proj);
    }

    private static final double DUST_CELL = 32.0;
    private static final int DUST_CELLS_R = 3;

    /**
     * Space dust: at most one grain per hashed cell around the eye, drawn eye-relative as a short streak along the
     * direction of travel. Grains too thin to cover a pixel and a half are drawn as a widened, dimmed diamond instead.
     */
    private static void drawDust(Vec3 camPos, Vec3 velocity,
            Matrix4f view, Matrix4f proj) {
        ShaderInstance sh = GameRenderer.getPositionColorShader();
        if (sh == null) return;
        double density = ClientConfig.DUST_DENSITY.get();
        if (density <= 0) return;
        // Density 1 fills 45% of cells. The cap of 95% is reached from density about 2.11 upward,
        // and density 0 or less draws no dust at all.
        double keep = Math.min(0.45 * density, 0.95); // fraction of cells holding a grain
        double speed = velocity.length();
        // Below 0.5 blocks/s the streak axis falls back to +Y, so a near-zero velocity is never
        // normalised.
        Vec3 u = speed > 0.5 ? velocity.normalize() : new Vec3(0, 1, 0);
        // Streaks lengthen with speed.
        float halfLen = (float) Mth.clamp(0.06 + speed * 0.012, 0.06, 5.0);
        double cs = DUST_CELL, maxD = 108.8;
        int cx0 = Mth.floor(camPos.x / cs), cy0 = Mth.floor(camPos.y / cs), cz0 = Mth.floor(camPos.z / cs);
        float pixelAngle = 1f / (Math.abs(proj.m11()) * Minecraft.getInstance().getWindow().getHeight() * 0.5f);
        translucent();
        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // The dust grid is 7×7×7 = 343 cells around the eye's cell, so there are at most 343
        // grains.
        for (int dx = -DUST_CELLS_R; dx <= DUST_CELLS_R; dx++)
            for (int dy = -DUST_CELLS_R; dy <= DUST_CELLS_R; dy++)
                for (int dz = -DUST_CELLS_R; dz <= DUST_CELLS_R; dz++) {
                    int cx = cx0 + dx, cy = cy0 + dy, cz = cz0 + dz;
                    if (h01(cx, cy, cz, 3) >= keep) continue; // empty cell
                    double wx = (cx + h01(cx, cy, cz, 0)) * cs;
                    double wy = (cy + h01(cx, cy, cz, 1)) * cs;
                    double wz = (cz + h01(cx, cy, cz, 2)) * cs;
                    Vec3 rel = new Vec3(wx - camPos.x, wy - camPos.y, wz - camPos.z);
                    double d = rel.length();
                    // Grains closer than 1.5 or farther than maxD are dropped. maxD is also where
                    // alpha reaches 0.
                    if (d > maxD || d < 1.5) continue;
                    Vec3 side = u.cross(rel);
                    if (side.lengthSqr() < 1e-8) continue; // grain lies on the line of travel
                    side = side.normalize();
                    double halfW = 0.035 + 0.02 * h01(cx, cy, cz, 4);
                    // Alpha fades as (1 − d/maxD)^1.5 · 0.5. Halfway out, at d = 54.4, it is about
                    // 0.177.
                    float alpha = (float) Math.pow(1 - d / maxD, 1.5) * 0.5f;
                    // Smallest half-size that still covers a pixel and a half at this distance.
                    double min = 1.5 * pixelAngle * d;
                    // Only when both half-sizes cover the pixel threshold is the plain streak
                    // drawn. Otherwise it becomes a widened diamond.
                    if (halfLen >= min && halfW >= min) {
                        Vec3 a = u.scale(halfLen);
                        Vec3 sw = side.scale(halfW);
                        Vec3 p0 = rel.add(a).add(sw), p1 = rel.add(a).subtract(sw);
                        Vec3 p2 = rel.subtract(a).subtract(sw), p3 = rel.subtract(a).add(sw);
                        dustVertex(bb, p0, alpha); dustVertex(bb, p1, alpha); dustVertex(bb, p2, alpha);
                        dustVertex(bb, p2, alpha); dustVertex(bb, p3, alpha); dustVertex(bb, p0, alpha);
                    } else {
                        double len = Math.max(halfLen, min), wid = Math.max(halfW, min);
                        // Alpha scaled by the area ratio so the widened grain keeps its brightness.
                        float center = (float)
                                Math.min(1, 6.0 * alpha * halfLen * halfW / (len * wid));
                        Vec3[] rim = {rel.add(u.scale(len)), rel.add(side.scale(wid)),
                                rel.subtract(u.scale(len)), rel.subtract(side.scale(wid))};
                        for (int i = 0; i < 4; i++) {
                            dustVertex(bb, rel, center);
                            dustVertex(bb, rim[i], 0f);
                            dustVertex(bb, rim[(i + 1) % 4], 0f);
                        }
                    }
                }
        MeshData mesh = bb.build();
        if (mesh == null) return;
        // One dynamic buffer is reused and re-uploaded every frame.
        if (dustBuffer == null) dustBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        dustBuffer.bind();
        dustBuffer.upload(mesh);
        // Vertices are relative to the eye, and the view carries only rotation here, so positions
        // stay small.
        dustBuffer.drawWithShader(view, proj, sh); // eye-relative positions
        VertexBuffer.unbind();
    }

    // The other star systems as small glowing points with four arms, placed by their galaxy positions.
    private static void drawDistantStars(StarSystemDef here, Matrix4f view, Matrix4f proj, float far) {
        ShaderInstance sh = GameRenderer.getPositionColorShader();
        if (sh == null || here.blackHole()) return;
        // Distant stars sit at 0.9 of the far plane, just in front of it.
        float dist = far * 0.9f;
        float pixelAngle = 1f / (Math.abs(proj.m11()) * Minecraft.getInstance().getWindow().getHeight() * 0.5f);
        additive();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        int n = 0;
        for (StarSystemDef other : Planets.SYSTEMS) {
            if (other == here || other.hidden()) continue;
            Vec3 rel = other.galaxyPos().subtract(here.galaxyPos());
            double ly = rel.length();
            if (ly < 1e-6) continue;
            Vec3 d = rel.scale(1.0 / ly);
            // Nearer stars are brighter, with a floor so the farthest stay visible.
            float bright = (float) Mth.clamp(6.0 / Math.sqrt(ly), 0.35, 1.0);
            // The glow radius is 0.0075·dist at full brightness and 0.0049·dist at the floor.
            float size = dist * (0.0035f + 0.004f * bright);
            // starColor is packed 0xRRGGBB. Each byte is scaled to 0..1.
            float r = ((other.starColor() >> 16) & 0xFF) / 255f;
            float g = ((other.starColor() >> 8) & 0xFF) / 255f;
            float b = (other.starColor() & 0xFF) / 255f;
            Vec3 c = d.scale(dist);
            // Two axes perpendicular to the view direction.
            Vec3 ax = d.cross(Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
            Vec3 ay = d.cross(ax).normalize();
            // A twelve-sided glow fading from the centre.
            for (int i = 0; i < 12; i++) {
                double a0 = Math.PI * i / 6, a1 = Math.PI * (i + 1) / 6;
                starVertex(bb, c, r, g, b, bright);
                starVertex(bb, c.add(ax.scale(Math.cos(a0) * size)).add(ay.scale(Math.sin(a0) * size)), r, g, b, 0f);
                starVertex(bb, c.add(ax.scale(Math.cos(a1) * size)).add(ay.scale(Math.sin(a1) * size)), r, g, b, 0f);
            }
            // Four arms, at least about three quarters of a pixel wide, dimmed as they widen.
            float armW = Math.max(size * 0.12f, 0.75f * pixelAngle * dist);
            // Alpha falls as the arm widens, so alpha × width stays at bright·0.8·size·0.12. An
            // arm forced to twice its natural width shows at half alpha.
            float armA = bright * 0.8f * size * 0.12f / armW;
            for (int k = 0; k < 4; k++) {
                Vec3 arm = (k % 2 == 0 ? ax : ay).scale((k < 2 ? 1 : -1) * size * 3.2);
                Vec3 side = (k % 2 == 0 ? ay : ax).scale(armW);
                starVertex(bb, c.add(side), r, g, b, armA);
                starVertex(bb, c.subtract(side), r, g, b, armA);
                starVertex(bb, c.add(arm), r, g, b, 0f);
            }
            n++;
        }
        MeshData mesh = bb.build();
        // With no other visible system nothing is uploaded or drawn.
        if (mesh == null || n == 0) return;
        if (starsBuffer == null) starsBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        starsBuffer.bind();
        starsBuffer.upload(mesh);
        starsBuffer.drawWithShader(view, proj, sh);
        VertexBuffer.unbind();
    }

    private static void starVertex(BufferBuilder bb, Vec3 p, float r, float g, float b, float alpha) {
        bb.addVertex((float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, alpha);
    }

    private static void dustVertex(BufferBuilder bb, Vec3 p, float alpha) {
        bb.addVertex((float) p.x, (float) p.y, (float) p.z).setColor(0.75f, 0.85f, 1.0f, alpha);
    }

    /** A deterministic value in {@literal[0,1)} from integer coordinates and a channel, by an integer hash. */
    private static double h01(int x, int y, int z, int k) {
        // The multiplies run in long arithmetic, so the integer coordinates cannot overflow before
        // mixing. The same cell and channel always give the same value, so a grain stays put from
        // frame to frame while the eye moves.
        long h = x * 374761393L + y * 668265263L + z * 2147483647L + k * 1274126177L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h ^= h >>> 16;
        // The low 24 bits divided by 2^24 give a value in [0, 1). The largest is
        // 16777215/16777216, just under 1. Channels 0 to 2 place the grain in its cell, 3 decides
        // whether the cell is empty, and 4 varies its width.
        return (h & 0xFFFFFF) / (double) (1 << 24);
    }

    /** Draws a mesh with the LOD test and occluder uniforms set. */
    static void drawMesh(VertexBuffer vb, ShaderInstance shader, Matrix4f modelView, Matrix4f proj) {
        // lodPass and the current body's lodScale go to every mesh drawn through here.
        shader.safeGetUniform("LodTest").set(lodPass ? 1f : 0f, lodScale, 0f, 0f);
        for (int i = 0; i < MAX_OCCLUDERS; i++) {
            float[] o = occluders[i];
            if (i < occluderCount) shader.safeGetUniform("Occlude" + i).set(o[0], o[1], o[2], o[3]);
            else shader.safeGetUniform("Occlude" + i).set(0f, 0f, 1f, 2f); // a cosine above 1 disables the slot
        }
        vb.bind();
        vb.drawWithShader(modelView, proj, shader);
        VertexBuffer.unbind();
    }

    /** UV sphere of triangles covering the whole sphere. */
    private static VertexBuffer buildSphere(int stacks, int slices) {
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION);
        for (int i = 0; i < stacks; i++) {
            // Latitude runs from −π/2 to π/2. 40 stacks × 80 slices × 2 gives 6400 triangles.
            double lat0 = Math.PI * ((double) i / stacks - 0.5);
            double lat1 = Math.PI * ((double) (i + 1) / stacks - 0.5);
            for (int j = 0; j < slices; j++) {
                double lon0 = Math.PI * 2 * j / slices;
                double lon1 = Math.PI * 2 * (j + 1) / slices;
                float[] p00 = pt(lat0, lon0), p01 = pt(lat0, lon1), p10 = pt(lat1, lon0), p11 = pt(lat1, lon1);
                tri(bb, p00, p10, p11);
                tri(bb, p00, p11, p01);
            }
        }
        return upload(bb.buildOrThrow());
    }

    /** Filled disc in the local XZ plane (normal +Y); the ring shader masks it to the annulus. */
    private static VertexBuffer buildDisc(int segments) {
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION);
        float[] c = new float[] {0, 0, 0};
        for (int j = 0; j < segments; j++) {
            double a0 = Math.PI * 2 * j / segments, a1 = Math.PI * 2 * (j + 1) / segments;
            tri(bb, c, new float[] {(float) Math.cos(a0), 0, (float) Math.sin(a0)}, new float[] {(float) Math.cos(a1), 0, (float) Math.sin(a1)});
        }
        return upload(bb.buildOrThrow());
    }

    /** Fullscreen quad in clip space (x,y are NDC corners). */
    private static VertexBuffer buildScreenQuad() {
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION);
        float[] a = new float[] {-1, -1, 0}, b = new float[] {1, -1, 0}, c = new float[] {1, 1, 0}, d = new float[] {-1, 1, 0};
        tri(bb, a, b, c);
        tri(bb, a, c, d);
        return upload(bb.buildOrThrow());
    }

    private static VertexBuffer upload(MeshData mesh) {
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.bind();
        vb.upload(mesh);
        VertexBuffer.unbind();
        return vb;
    }

    private static float[] pt(double lat, double lon) {
        double c = Math.cos(lat);
        return new float[] {(float) (c * Math.cos(lon)), (float) Math.sin(lat), (float) (c * Math.sin(lon))};
    }

    private static void tri(BufferBuilder bb, float[] a, float[] b, float[] c) {
        bb.addVertex(a[0], a[1], a[2]);
        bb.addVertex(b[0], b[1], b[2]);
        bb.addVertex(c[0], c[1], c[2]);
    }
}
