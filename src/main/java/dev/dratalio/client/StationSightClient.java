package dev.dratalio.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratalio.Dratalio;
import dev.dratalio.flight.ShipSight;
import dev.dratalio.space.StationModelPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Le rendu cote joueur des stations recues par {@link StationModelPayload}.
 *
 * <p>Les troncons recus sont recomposes, les quads des blocs assembles en arriere-plan, puis
 * charges sur le GPU dans des {@link VertexBuffer} (passe opaque et passe translucide). La station
 * est dessinee orientee selon la pose du vaisseau ; au-dela du plan lointain, elle est rapprochee
 * et reduite d'autant.</p>
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class StationSightClient {

    /**
     * Packed light with block and sky both at level 15, so quads ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Ombrage directionnel usuel des modeles de blocs (Flat shading). */
    private static final float[] SHADE = {0.5f, 1.0f, 0.8f, 0.8f, 0.6f, 0.6f};

    /** Le mesh charge sur le GPU : passe opaque et passe translucide. */
    private record Mesh(VertexBuffer solid, VertexBuffer translucent) {
        /**
         * Either pass may be absent when the station has no quads of that kind, hence the null
         * checks.
         */
        void close() {
            if (solid != null) solid.close();
            if (translucent != null) translucent.close();
        }
    }

    /** Le mesh assemble, en memoire : il sera charge sur le thread du jeu. */
    private record Built(MeshData solid, MeshData translucent,
                         ByteBufferBuilder solidBytes, ByteBufferBuilder translucentBytes) {
        /**
         * The byte builders always exist, while the built meshes may be null when a pass received
         * no vertices.
         */
        void close() {
            if (solid != null) solid.close();
            if (translucent != null) translucent.close();
            solidBytes.close();
            translucentBytes.close();
        }
    }

    /**
     * Mutated only on the game thread; the background build gets its own parts array, never this
     * object's fields.
     */
    private static final class Station {
        /** Le systeme ou elle se trouve ; on ne la dessine que dans celui-ci. */
        String system = "";
        /** La position du beacon, autour duquel la station est dessinee. */
        BlockPos beacon = BlockPos.ZERO;
        /** L'enveloppe des blocs, pour le rayon approximatif (culling). */
        BlockPos min = BlockPos.ZERO;
        BlockPos max = BlockPos.ZERO;

        /** La version en cours de recomposition, et les troncons deja recus. */
        int pending = -1;
        /**
         * Count of distinct parts received for the pending version; the model is complete when it
         * reaches parts.length.
         */
        int got;
        StationModelPayload[] parts;

        Mesh mesh;

        /** La station a ete retiree : un mesh assemble en retard ne sera pas charge. */
        boolean removed;
    }

    /** Les stations connues, par clef. */
    private static final Map<String, Station> STATIONS = new HashMap<>();

    /**
     * Carries the version and owning station so uploadReady can drop a build that a newer version
     * or a removal has overtaken.
     */
    private record Ready(Station station, String key, int version, StationModelPayload first, Built built) {}

    /** Les mesh assembles, en attente de leur chargement sur le GPU. */
    private static final ConcurrentLinkedQueue<Ready> READY = new ConcurrentLinkedQueue<>();

    private StationSightClient() {}

    /** Recoit un troncon de {@link StationModelPayload} et recompose le modele une fois complet. */
    public static void receive(StationModelPayload p) {
        // A removal marks the station so that any build still running for it is discarded instead
        // of uploaded.
        if (p.isGone()) {
            Station s = STATIONS.remove(p.key());
            if (s == null) return;

            s.removed = true;
            if (s.mesh != null) s.mesh.close();

            s.mesh = null;
            return;
        }

        // The null and length checks also cover a fresh station, whose parts array is still null.
        Station s = STATIONS.computeIfAbsent(p.key(), k -> new Station());

        // Nouvelle version ou autre decoupage : on repart d'un relais vide, pour ne pas
        // melanger les troncons de deux modeles.
        if (s.pending != p.version() || s.parts == null || s.parts.length != p.parts()) {
            s.pending = p.version();
            s.parts = new StationModelPayload[p.parts()];
            s.got = 0;
        }
        // Out-of-range indexes and duplicate parts are ignored, so got never counts one part
        // twice.
        if (p.part() < 0 || p.part() >= s.parts.length || s.parts[p.part()] != null) return;

        s.parts[p.part()] = p;

        // The count is taken only after a new part is stored; duplicates returned above.
        if (++s.got < s.parts.length) return;

        // Modele complet : les quads sont assembles hors du thread du jeu, le chargement
        // sur le GPU se fait ensuite dans uploadReady.
        StationModelPayload[] parts = s.parts;
        int version = s.pending;
        // Clearing parts means a repeated last part starts a fresh collection instead of
        // triggering a second build.
        s.parts = null;

        Minecraft mc = Minecraft.getInstance();
        // Any payload works as the header source because system, beacon and bounds come from the
        // first one stored in Ready.
        CompletableFuture.runAsync(() ->
                READY.add(new Ready(s, p.key(), version, p, build(mc, parts))),
                Util.backgroundExecutor()
        ).exceptionally(e -> {
            Dratalio.LOGGER.warn("Dratalio : modele de station non construit ({})", e.toString());
            return null;
        });
    }

    /** Charge vers le GPU les stations assemblees. */
    private static void uploadReady() {
        // Runs on the render thread because VertexBuffer upload needs the GL context.
        Ready r;
        while ((r = READY.poll()) != null) {
            Station s = r.station();

            // Modele perime, ou station retiree : pas de chargement.
            if (s.removed || s.pending != r.version() || STATIONS.get(r.key()) != s) {
                r.built().close();
                continue;
            }

            // The old mesh is closed only after its replacement exists, so a frame never sees a
            // closed buffer.
            Mesh old = s.mesh;
            s.mesh = new Mesh(upload(r.built().solid()), upload(r.built().translucent()));
            // Les tampons d'octets ne servent plus une fois le mesh charge.
            r.built().solidBytes().close();
            r.built().translucentBytes().close();

            if (old != null) old.close();

            StationModelPayload p = r.first();
            s.system = p.system();
            s.beacon = p.beacon();
            s.min = p.min();
            s.max = p.max();
        }
    }

    /**
     * A null pass stays null; draw then skips it.
     */
    private static VertexBuffer upload(MeshData mesh) {
        if (mesh == null) return null;

        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.bind();
        vb.upload(mesh);
        VertexBuffer.unbind();

        return vb;
    }

    /**
     * Assemble les quads de tous les troncons en memoire, en separant la passe opaque
     * de la passe translucide.
     */
    private static Built build(Minecraft mc, StationModelPayload[] parts) {
        // Initial capacities of 1 MiB for opaque and 64 KiB for translucent; the builders grow as
        // needed.
        ByteBufferBuilder solidBytes = new ByteBufferBuilder(1 << 20);
        ByteBufferBuilder translucentBytes = new ByteBufferBuilder(1 << 16);
        BufferBuilder solid = new BufferBuilder(solidBytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        BufferBuilder translucent = new BufferBuilder(translucentBytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);

        BlockRenderDispatcher blocks = mc.getBlockRenderer();
        BlockColors colors = mc.getBlockColors();
        RandomSource random = RandomSource.create();
        PoseStack pose = new PoseStack();

        for (StationModelPayload p : parts) {
            List<BlockState> palette = p.palette();
            for (int i = 0; i < p.positions().length; i++) {
                BlockState state;
                int st = p.states()[i];

                // Unknown palette indexes are skipped, as are states not drawn as baked models,
                // such as air or entity-rendered blocks.
                if (st < 0 || st >= palette.size() || (state = palette.get(st)).getRenderShape() != RenderShape.MODEL) continue;

                BakedModel model = blocks.getBlockModel(state);
                // Only the translucent chunk type goes to the second pass; cutout and solid share
                // the opaque buffer.
                BufferBuilder out = ItemBlockRenderTypes.getChunkRenderType(state) == RenderType.translucent() ? translucent : solid;

                int v = p.positions()[i];
                int mask = p.masks()[i];

                pose.pushPose();
                pose.translate(StationModelPayload.unpackX(v), StationModelPayload.unpackY(v), StationModelPayload.unpackZ(v));

                // Seules les faces marquees visibles par le masque, puis les quads sans face.
                for (Direction d : Direction.values()) {
                    // Bit d.get3DDataValue() of the mask enables face d; for example, mask
                    // 0b000010 keeps only UP.
                    if ((mask & (1 << d.get3DDataValue())) == 0) continue;

                    // A fixed seed gives every block the same model variant on each rebuild, so
                    // meshes stay stable.
                    random.setSeed(42L);
                    quads(out, pose, colors, state, model.getQuads(state, d, random));
                }
                random.setSeed(42L);
                quads(out, pose, colors, state, model.getQuads(state, null, random));

                pose.popPose();
            }
        }

        return new Built(solid.build(), translucent.build(), solidBytes, translucentBytes);
    }

    private static void quads(BufferBuilder out, PoseStack pose, BlockColors colors, BlockState state, List<BakedQuad> quads) {
        for (BakedQuad q : quads) {
            float r = 1f, g = 1f, blue = 1f;

            // A tint index of -1 means an untinted quad, which stays white.
            if (q.getTintIndex() != -1) {
                int c;

                try {
                    // Teinte du bloc (herbe, feuillage...).
                    c = colors.getColor(state, null, null, q.getTintIndex());
                } catch (RuntimeException e) {
                    // Teinte impossible sans monde ni position : blanc.
                    c = 0xFFFFFF;
                }

                // Unpacks 0xRRGGBB into floats; for example, 0x80FF00 becomes r≈0.5, g=1, b=0.
                r = ((c >> 16) & 0xFF) / 255f;
                g = ((c >> 8) & 0xFF) / 255f;
                blue = (c & 0xFF) / 255f;
            }

            // SHADE is indexed by 3D data value: down, up, north, south, west, east.
            float shade = q.isShade() ? SHADE[q.getDirection().get3DDataValue()] : 1f;

            // Pleine luminosite, sans eclairage du monde.
            out.putBulkData(pose.last(), q, r * shade, g * shade, blue * shade, 1f, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    /** Aucune station connue. */
    static boolean idle() {
        return STATIONS.isEmpty();
    }

    static void render(RenderLevelStageEvent event) {
        // Uploads happen before the empty check so that pending builds are still consumed.
        uploadReady();
        if (STATIONS.isEmpty()) return;

        FlightClient.Pose own = FlightClient.pose();
        if (own == null) return;

        Vec3 cam = event.getCamera().getPosition();
        // Keeping 20% of margin inside the far plane stops scaled stations from being clipped.
        double proxy = SpaceRenderer.farPlane(event.getProjectionMatrix()) * 0.8;
        // The conjugate undoes the ship's rotation, so the station appears fixed while the ship
        // turns.
        Quaternionf rot = new Quaternionf(own.rot()).conjugate();

        // A non-finite quaternion would corrupt every matrix, so the whole frame's stations are
        // skipped.
        if (!Float.isFinite(rot.x + rot.y + rot.z + rot.w)) return;

        Matrix4f base = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().last().pose());
        Matrix4f proj = event.getProjectionMatrix();

        // Pas de brouillard sur les stations.
        float fogStart = RenderSystem.getShaderFogStart();
        // The fog start is restored in finally, so the rest of the frame keeps normal fog even if
        // drawing throws.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        try {
            for (Station s : STATIONS.values()) {
                if (s.mesh == null || !s.system.equals(own.system().id())) continue;

                Vec3 at = own.toWorld(new Vec3(s.beacon.getX(), s.beacon.getY(), s.beacon.getZ()));
                Vec3 rel = at.subtract(cam);
                if (!Double.isFinite(rel.x + rel.y + rel.z)) continue;

                double radius = ShipSight.size(s.min, s.max);
                double far = rel.length() + 2 * radius;
                // Trop loin, meme en comptant la taille de la station : pas d'affichage.
                if (rel.length() - 2 * radius > 1064.0) continue;

                // Au-dela du plan lointain, on rapproche la station en la reduisant d'autant.
                float k = (float) (far > proxy ? proxy / far : 1.0);

                // Operations apply right to left to vertices: rotate, then scale, then translate
                // to the scaled offset.
                Matrix4f mv = new Matrix4f(base)
                        .translate((float) (rel.x * k), (float) (rel.y * k), (float) (rel.z * k))
                        .scale(k)
                        .rotate(rot);

                // The opaque pass is drawn first so that translucent quads blend over it.
                draw(s.mesh.solid(), RenderType.cutout(), mv, proj);
                draw(s.mesh.translucent(), RenderType.translucent(), mv, proj);
            }
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
        }
    }

    /**
     * If the render type sets no shader, the draw is skipped, but the state is still cleared.
     */
    private static void draw(VertexBuffer vb, RenderType type, Matrix4f mv, Matrix4f proj) {
        if (vb == null) return;

        type.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            // Mesh hors de la grille des chunks : decalage nul.
            shader.safeGetUniform("ChunkOffset").set(0f, 0f, 0f);

            vb.bind();
            vb.drawWithShader(mv, proj, shader);
            VertexBuffer.unbind();
        }

        type.clearRenderState();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Marking stations removed makes builds that finish after logout get closed rather than
        // uploaded.
        for (Station s : STATIONS.values()) {
            s.removed = true;

            if (s.mesh != null) s.mesh.close();

            s.mesh = null;
        }
        STATIONS.clear();

        // Les mesh assembles mais pas encore charges sont liberes.
        Ready r;
        while ((r = READY.poll()) != null) r.built().close();
    }
}
