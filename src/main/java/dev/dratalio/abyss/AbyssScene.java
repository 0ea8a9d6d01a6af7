package dev.dratalio.abyss;

import dev.dratalio.Dratalio;
import dev.dratalio.client.VoyagerBeacon;
import dev.dratalio.client.VoyagerScene;
import dev.dratalio.item.DratalioItems;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Scene des voyageurs dans le Veritable Abysse : choix d'un site pres de
 * l'arrivee, pose des quatre voyageurs autour, et lancement de la scene
 * quand un joueur s'approche du site. A la fin de la scene, les joueurs
 * presents sont reveilles.
 */
@EventBusSubscriber(modid = Dratalio.MODID)
public final class AbyssScene {
    private AbyssScene() {}

    public static final int DISTANCE = 70;
    public static final int TRIGGER = 10;
    // Distances a l'arrivee essayees dans l'ordre pour placer le site.
    private static final int[] RANGES = {70, 60, 80, 50, 95, 40, 110, 120};
    /**
     * 32 directions give steps of 11.25 degrees around the arrival point.
     */
    private static final int DIRECTIONS = 32;

    /**
     * The site and the scene state are static, so they are tied to one server and reset when a
     * different server is seen.
     */
    private static BlockPos site;                // null : site pas encore choisi
    private static MinecraftServer owner;

    /**
     * Finds the site once and caches it until the server changes; this can load chunks, so it runs
     * on the server thread.
     */
    public static BlockPos site(ServerLevel level) {
        // Nouveau serveur : on oublie le site et la scene precedents.
        if (owner != level.getServer()) {
            owner = level.getServer();
            site = null;
            start = -1;
            TOLD.clear();
        }
        if (site != null) return site;
        BlockPos arrival = AbyssWorld.arrival(level);
        int arrivalFloor = AbyssWorld.floor(level, arrival.getX(), arrival.getZ());
        for (int range : RANGES) {
            for (int i = 0; i < DIRECTIONS; i++) {
                double ang = Math.PI * 2 * i / DIRECTIONS;
                int x = arrival.getX() + (int) Math.round(Math.cos(ang) * range);
                int z = arrival.getZ() + (int) Math.round(Math.sin(ang) * range);
                // Sol hors de l'eau et proche de celui de l'arrivee.
                int f = AbyssWorld.floor(level, x, z);
                // Rejects columns whose floor is below sea level or more than 4 blocks above or
                // below the arrival floor.
                if (f < level.getSeaLevel() || Math.abs(f - arrivalFloor) > 4) continue;

                // Loads the chunk first so the heightmap read just after it reflects the real
                // terrain.
                level.getChunk(x >> 4, z >> 4);
                int y = height(level, x, z);
                // The block just under the surface must hold no fluid, so the group never stands
                // on water.
                if (level.getBlockState(new BlockPos(x, y - 1, z))
                        .getFluidState().isEmpty()) {
                    site = new BlockPos(x, y, z);
                    return site;
                }
            }
        }
        // Aucun candidat : on loge les voyageurs a quelques blocs de l'arrivee.
        int x = arrival.getX() + 14;
        int z = arrival.getZ();
        level.getChunk(x >> 4, z >> 4);
        Dratalio.LOGGER.warn("Veritable Abysse : pas de place pour les "
            + "voyageurs, groupe pose pres de l'arrivee");
        site = new BlockPos(x, height(level, x, z), z);
        return site;
    }

    /** Hauteur de surface de la colonne, feuillages ignores. */
    private static int height(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Le joueur recevra de nouveau le paquet de debut de scene. */
    static void resend(ServerPlayer p) {
        TOLD.remove(p.getUUID());
    }

    /** Le yaw qui tourne la position donnee vers le site. */
    public static float yawToward(ServerLevel level, Vec3 from) {
        BlockPos s = site(level);
        if (s == null) return 0;
        return (float) (Mth.atan2(s.getZ() + 0.5 - from.z,
            s.getX() + 0.5 - from.x) * (180.0F / (float) Math.PI)) - 90;
    }

    public static final int FADE_TICKS = 60;

    /** Joueurs deja prevenus de cette scene. */
    private static final Set<UUID> TOLD = new HashSet<>();
    private static long start = -1;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(TrueAbyss.LEVEL);
        if (level == null || level.players().isEmpty()) {
            // With nobody in the dimension, a running scene is dropped, so it starts over when a
            // player comes back.
            if (level != null && start >= 0) start = -1;
            return;
        }
        BlockPos s = site(level);
        if (s == null) return;
        long now = level.getGameTime();

        // Runs every 100 ticks, putting back any voyager that is missing near the site.
        if (now % 100 == 0) placeVoyagers(level, s);

        // The site is sent again every 40 ticks so players who join late still get it.
        if (now % 40 == 0) {
            for (ServerPlayer p : level.players()) {
                PacketDistributor.sendToPlayer(p, new SitePayload(s));
            }
        }

        if (start < 0) {
            // La scene demarre quand un joueur vivant arrive a 10 blocs du site.
            for (ServerPlayer p : level.players()) {
                double dx = p.getX() - (s.getX() + 0.5);
                double dz = p.getZ() - (s.getZ() + 0.5);
                if (p.isAlive() && !p.isSpectator()
                        && dx * dx + dz * dz <= 100) {
                    start = now;
                    // Clears the set so every player in the dimension gets this new start.
                    TOLD.clear();
                    break;
                }
            }
            if (start < 0) return;
        }
        long t = now - start;

        // Chaque joueur est prevenu une fois, avec le temps deja ecoule.
        for (ServerPlayer p : level.players()) {
            // Set.add returns false for a UUID already there, so each player gets the packet once
            // per run, with the current offset so late arrivals join in step.
            if (TOLD.add(p.getUUID())) {
                PacketDistributor.sendToPlayer(
                    p, new ScenePayload((int) t));
            }
        }

        // The scene lasts the voyager timeline plus a 60 tick fade, then everyone in the dimension
        // is woken.
        if (t >= Voyagers.total() + FADE_TICKS) {
            // Iterates over a copy because waking a player can take them out of this level's
            // player list.
            for (ServerPlayer p : List.copyOf(level.players())) {
                AbyssWorld.wake(p);
            }
            start = -1;
            TOLD.clear();
        }
    }

    private static void placeVoyagers(ServerLevel level, BlockPos s) {
        if (!level.isLoaded(s)) return;

        // A voyager counts as present if one of its type is within 6 blocks of the site, so a
        // voyager that has wandered off is replaced.
        AABB box = new AABB(s).inflate(6);
        // Index i picks one of four voyager types, so there is at most one of each.
        for (int i = 0; i < 4; i++) {
            EntityType<VoyagerEntity> type = TrueAbyss.VOYAGERS.get(i).get();
            if (!level.getEntitiesOfClass(VoyagerEntity.class, box,
                    e -> e.getType() == type).isEmpty()) continue;

            // Les quatre voyageurs en cercle de 1,7 bloc autour du site.
            double ang = Math.PI * i / 2 + 0.35;
            double x = s.getX() + 0.5 + Math.cos(ang) * 1.7;
            double z = s.getZ() + 0.5 + Math.sin(ang) * 1.7;
            VoyagerEntity voyager = type.create(level);
            if (voyager == null) continue;
            // Each voyager is set on the surface of its own column, so uneven ground does not bury
            // it.
            int y = height(level, Mth.floor(x), Mth.floor(z));
            voyager.moveTo(new Vec3(x, y, z));
            // Tourne vers le centre du site.
            float yaw = (float) (Mth.atan2(
                s.getZ() + 0.5 - z, s.getX() + 0.5 - x) * (180.0F / (float) Math.PI)) - 90;
            voyager.setYRot(yaw);
            voyager.setYHeadRot(yaw);
            voyager.setYBodyRot(yaw);
            voyager.setItemSlot(EquipmentSlot.HEAD,
                new ItemStack(DratalioItems.DENSUS_SUIT_HELMET.get()));
            voyager.setItemSlot(EquipmentSlot.CHEST,
                new ItemStack(DratalioItems.DENSUS_SUIT_CHESTPLATE.get()));
            voyager.setItemSlot(EquipmentSlot.LEGS,
                new ItemStack(DratalioItems.DENSUS_SUIT_LEGGINGS.get()));
            voyager.setItemSlot(EquipmentSlot.FEET,
                new ItemStack(DratalioItems.DENSUS_SUIT_BOOTS.get()));
            level.addFreshEntity(voyager);
        }
    }

    /** Debut de la scene, avec le temps deja ecoule en ticks. */
    public record ScenePayload(int elapsed) implements CustomPacketPayload {
        public static final Type<ScenePayload> TYPE =
            new Type<>(Dratalio.id("voyager_scene"));

        public static final StreamCodec<ByteBuf, ScenePayload> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScenePayload::elapsed,
                ScenePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Position du site des voyageurs, envoyee periodiquement aux joueurs. */
    public record SitePayload(BlockPos site) implements CustomPacketPayload {
        public static final Type<SitePayload> TYPE =
            new Type<>(Dratalio.id("voyager_site"));

        public static final StreamCodec<ByteBuf, SitePayload> STREAM_CODEC =
            StreamCodec.composite(
                BlockPos.STREAM_CODEC, SitePayload::site,
                SitePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads use protocol version "1"; the client and the server must register the same
        // version.
        var r = event.registrar("1");
        r.playToClient(
            ScenePayload.TYPE, ScenePayload.STREAM_CODEC,
            (p, ctx) -> ctx.enqueueWork(() -> VoyagerScene.start(p.elapsed())));
        r.playToClient(
            SitePayload.TYPE, SitePayload.STREAM_CODEC,
            (p, ctx) -> ctx.enqueueWork(() -> VoyagerBeacon.setSite(p.site())));
    }
}
