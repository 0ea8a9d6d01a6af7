package dev.dratalio.space;

import dev.dratalio.Dratalio;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.client.EndCycle;
import dev.dratalio.codex.CodexTracker;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The End cycle clock: a repeating lap of game time, shared by all players.
 *
 * <pre>
 *   CYCLE = 22800 ticks, START = 21400, FLASH = 22638, MUSIC = 1238
 * </pre>
 *
 * <p>The phase is game time plus one server-owned offset, saved with the world and sent to
 * clients. {@link #bring} rotates the offset so the cycle's start is {@code delay} ticks away;
 * {@link #flee} makes the cycle calm, after which only a forced lap stays active.
 */
@EventBusSubscriber(modid = "dratalio")
public final class EndCycleClock extends SavedData {

    public static final long CYCLE = 22800;
    public static final long START = 21400;
    public static final long MUSIC = 1238;
    /**
     * 22638, which is 162 ticks before the end of the lap.
     */
    public static final long FLASH = CYCLE - 162;

    private static final String NAME = "dratalio_end_cycle";
    public static final String FACT_SEEN = "end_cycle";
    public static final String FACT_FLED = "end_cycle_fled";

    /** Ticks subtracted from the time when deciding which lap a discovery belongs to. */
    private static final long SEEN_DELAY = 100;

    private long offset;
    private boolean calm;
    /**
     * Only meaningful while calm; flee resets it to -1.
     */
    private long forced = -1; // the lap that stays active while calm, -1 for none

    public static EndCycleClock get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(EndCycleClock::new, EndCycleClock::load), NAME);
    }

    // ─── Networking (S2C) ───────────────────────────────────────────────────
    public static void register(IEventBus modBus) {
        modBus.addListener(EndCycleClock::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(OffsetPayload.TYPE, OffsetPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> EndCycle.setClock(payload.offset(), payload.calm(), payload.forced())));
    }

    /** S2C: the clock state, pushed on change and on login. */
    public record OffsetPayload(long offset, boolean calm, long forced) implements CustomPacketPayload {
        public static final Type<OffsetPayload> TYPE = new Type<>(Dratalio.id("end_cycle"));
        public static final StreamCodec<ByteBuf, OffsetPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, OffsetPayload::offset,
                ByteBufCodecs.BOOL, OffsetPayload::calm,
                ByteBufCodecs.VAR_LONG, OffsetPayload::forced,
                OffsetPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Whether lap {@code cycle} is active: always unless calm, and then only the forced lap. */
    public static boolean active(boolean calm, long forced, long cycle) {
        return !calm || cycle == forced;
    }

    private OffsetPayload payload() {
        return new OffsetPayload(offset, calm, forced);
    }

    /** Bring the End: the cycle's start comes {@code delay} ticks from now. */
    public static void bring(MinecraftServer server, long delay) {
        EndCycleClock clock = get(server);
        long now = server.overworld().getGameTime();
        // Chosen so that (now + delay + offset) mod CYCLE equals START. With now = 100,000 and
        // delay = 200, offset = floorMod(-78,800, 22,800) = 12,400, and 100,200 + 12,400 =
        // 112,600, which is 21,400 past a lap boundary.
        clock.offset = Math.floorMod(START - delay - now, CYCLE);
        // While calm, the lap holding the brought start becomes the one active lap, so bring still
        // works after flee.
        if (clock.calm) clock.forced = Math.floorDiv(now + delay + clock.offset, CYCLE);
        clock.setDirty();
        // Resetting lastTime makes the next tick only record the time, so the offset jump is not
        // read as a crossing.
        lastTime = Long.MIN_VALUE; // never fire retroactively over the jump
        PacketDistributor.sendToAllPlayers(clock.payload());
    }

    /** Make the cycle calm for good, clearing any forced lap. */
    public static void flee(MinecraftServer server) {
        EndCycleClock clock = get(server);
        // Idempotent: a second flee keeps state as it is and sends nothing.
        if (clock.calm) return;
        clock.calm = true;
        clock.forced = -1;
        clock.setDirty();
        PacketDistributor.sendToAllPlayers(clock.payload());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            PacketDistributor.sendToPlayer(p, get(p.server).payload());
        }
    }

    // ─── Discovery ──────────────────────────────────────────────────────────
    /** Last observed cycle time, reset when the server changes. */
    private static long lastTime = Long.MIN_VALUE;
    private static MinecraftServer owner;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // These fields are static while servers can change within one process, so a new server
        // restarts tracking.
        if (owner != server) {
            owner = server;
            lastTime = Long.MIN_VALUE;
        }
        EndCycleClock clock = get(server);
        long now = server.overworld().getGameTime() + clock.offset;
        long before = lastTime;
        lastTime = now;
        // Skips the first observation, time running backwards, and jumps larger than 40 ticks, so
        // a time change never counts as a crossing.
        if (before == Long.MIN_VALUE || now < before || now - before > 40) return;
        // The trigger phase is 22738; the code fires only when a step crosses it, once per lap.
        long at = CYCLE - 62;
        if (Math.floorDiv(now - at, CYCLE) <= Math.floorDiv(before - at, CYCLE)) return;
        // Going back SEEN_DELAY ticks decides which lap the discovery belongs to before checking
        // whether that lap is active.
        if (!active(clock.calm, clock.forced, Math.floorDiv(now - SEEN_DELAY, CYCLE))) return;
        // Once per active lap: players in a system's space or on a planet, outside the True
        // Abyss, get the calendar entry.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ResourceKey<Level> dim = p.level().dimension();
            boolean sees = !TrueAbyss.is(p.level())
                    && (Planets.systemBySpace(dim) != null || Planets.byDimension(dim).isPresent());
            // Sync only when the fact is new, so repeat laps send nothing to players who already
            // have it.
            if (sees && CodexTracker.data(p).add(FACT_SEEN)) {
                CodexTracker.sync(p, false);
            }
        }
    }

    // ─── Persistence ────────────────────────────────────────────────────────
    private static EndCycleClock load(CompoundTag tag, HolderLookup.Provider registries) {
        EndCycleClock c = new EndCycleClock();
        c.offset = tag.getLong("offset");
        c.calm = tag.getBoolean("calm");
        // An absent forced key loads as -1, meaning no forced lap.
        c.forced = tag.contains("forced") ? tag.getLong("forced") : -1;
        return c;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("offset", offset);
        tag.putBoolean("calm", calm);
        tag.putLong("forced", forced);
        return tag;
    }
}
