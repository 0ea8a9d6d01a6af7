package dev.dratalio.space;

import dev.dratalio.Dratalio;
import dev.dratalio.client.BaseNameScreen;
import dev.dratalio.client.StationSightClient;
import dev.dratalio.client.StellarBasesClient;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.jump.Ship;
import dev.dratalio.jump.ShipLife;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** A beacon in space, named with the Stellar Base module in hand, becomes a
 *  <b>Stellar Base</b>. Beacons on or next to a ship can't become bases.
 *
 *  A server-global {@link SavedData}, not per-ship: every player shares the
 *  same bases, and they survive restarts. A base is removed when its beacon
 *  is mined (dropping the module again) or found missing. */
@EventBusSubscriber(modid = "dratalio")
public final class StellarBases extends SavedData {

    /** Longest base name that {@link #clean} keeps. */
    public static final int MAX_NAME = 26;

    private static final String NAME = "dratalio_bases";

    /** How far a player may stand from the beacon they name. */
    private static final double REACH = 8.0;

    public record Base(String dim, BlockPos pos, String name) {}

    /**
     * LinkedHashMap keeps insertion order, so save, all() and sync list bases in the order they
     * were named or loaded.
     */
    private final Map<String, Base> bases = new LinkedHashMap<>();

    /**
     * The map key joins the dimension id and the packed position, so the same coordinates in two
     * dimensions are two separate bases.
     */
    private static String key(String dim, BlockPos pos) { return dim + "|" + pos.asLong(); }

    public static StellarBases get(MinecraftServer server) {
        // Stored in the overworld data storage, so one instance serves every dimension.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StellarBases::new, StellarBases::load), NAME);
    }

    // ── right-clicking ──────────────────────────────────────────────────

    /** Right-clicking a beacon with the module opens the naming screen, or
     *  tells the player why this beacon can't become a base. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getItemStack().is(DratalioItems.STELLAR_BASE_MODULE.get())) return;
        if (!event.getLevel().getBlockState(event.getPos()).is(Blocks.BEACON)) return;
        // Take over the click so the beacon's own interaction doesn't run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The click is cancelled on both sides, but the refusal check and the screen happen only
        // on the server, for a server player.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        String refusal = refusal(level, event.getPos());
        if (refusal != null) {
            // Say why instead of opening the screen; "already" names the
            // existing base.
            player.displayClientMessage(refusal.equals("already")
                    ? Component.translatable("message.dratalio.base.already",
                            nameAt(level, event.getPos())).withStyle(ChatFormatting.GOLD)
                    : Component.translatable("message.dratalio.base." + refusal)
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        // immutable() is used because the event position may be a mutable BlockPos.
        PacketDistributor.sendToPlayer(player, new OpenPayload(event.getPos().immutable()));
    }

    /** Why this beacon can't be named now (a message key suffix, null if
     *  accepted), so the screen and the {@link #name} revalidation agree. */
    private static String refusal(ServerLevel level, BlockPos pos) {
        if (Planets.systemBySpace(level.dimension()) == null) return "not_space";
        // A beacon already in the map is refused here, and since name() also calls this, a second
        // naming can never overwrite an existing base.
        if (get(level.getServer()).bases.containsKey(key(level.dimension().location().toString(), pos)))
            return "already";
        // A beacon that is part of a ship can't be a base.
        if (onShip(level, pos)) return "on_ship";
        return null;
    }

    /** Is {@code pos} part of, or next to, a ship whose terminal is within
     *  256 blocks (Manhattan distance)? */
    private static boolean onShip(ServerLevel level, BlockPos pos) {
        for (BlockPos terminal : ShipLife.terminals(level)) {
            // Terminals more than 256 blocks away by Manhattan distance are skipped without
            // scanning their ships; for example a terminal at offset (200, 40, 30) has distance
            // 270 and is skipped.
            if (terminal.distManhattan(pos) > 256) continue;
            // Each terminal in range costs a full ship scan, and a hit on any ship ends the search
            // at once.
            Ship ship = Ship.scan(level, terminal);
            if (ship.contains(pos)) return true;
            // Also when the beacon touches the hull.
            for (Direction d : Direction.values())
                if (ship.contains(pos.relative(d))) return true;
        }
        return false;
    }

    // ── lookups ─────────────────────────────────────────────────────────

    /** Every base, in every dimension. */
    public static List<Base> all(MinecraftServer server) {
        // An immutable copy is returned, so callers cannot change the stored bases.
        return List.copyOf(get(server).bases.values());
    }

    /** Is this block a Stellar Base? */
    public static boolean isBase(ServerLevel level, BlockPos pos) {
        return get(level.getServer()).bases.containsKey(
                key(level.dimension().location().toString(), pos));
    }

    /** The name of the base at this block ("" if none). */
    private static String nameAt(ServerLevel level, BlockPos pos) {
        Base b = get(level.getServer()).bases.get(
                key(level.dimension().location().toString(), pos));
        // Returns an empty string rather than null for a position with no base.
        return b == null ? "" : b.name();
    }

    // ── naming ──────────────────────────────────────────────────────────

    private static void name(ServerPlayer player, BlockPos pos, String raw) {
        ServerLevel level = player.serverLevel();
        String name = clean(raw);
        // Revalidate everything: the payload may name any block.
        if (name.isEmpty() || !level.isLoaded(pos) || !level.getBlockState(pos).is(Blocks.BEACON)
                || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH * REACH) return;
        // Refuse existing bases too: put() overwrites by key.
        if (refusal(level, pos) != null) return;

        // Consume the item from the hand that actually holds it.
        InteractionHand hand = player.getMainHandItem().is(DratalioItems.STELLAR_BASE_MODULE.get())
                ? InteractionHand.MAIN_HAND
                : player.getOffhandItem().is(DratalioItems.STELLAR_BASE_MODULE.get())
                        ? InteractionHand.OFF_HAND : null;
        // Without the module in either hand nothing is consumed and no base is created.
        if (hand == null) return;
        // Creative players keep the module; survival players lose exactly one from the hand found
        // above.
        if (!player.getAbilities().instabuild) player.getItemInHand(hand).shrink(1);

        StellarBases data = get(level.getServer());
        String dim = level.dimension().location().toString();
        data.bases.put(key(dim, pos), new Base(dim, pos.immutable(), name));
        data.setDirty();
        // Every player gets the whole list again, not only the change.
        sync(level.getServer());
        // Let the station filters of this level know the bases changed.
        StationFilters.basesChanged(level);
        player.displayClientMessage(Component.translatable("message.dratalio.base.saved", name)
                .withStyle(ChatFormatting.AQUA), true);
    }

    /** Strip control characters and section signs, trim to {@link #MAX_NAME}. */
    public static String clean(String raw) {
        StringBuilder sb = new StringBuilder();
        // Drops every char below space, DEL and the section sign; a null name becomes empty and is
        // then refused by name().
        for (char c : (raw == null ? "" : raw).toCharArray()) if (c >= ' ' && c != '\u00A7' && c != '\u007F') sb.append(c);
        String s = sb.toString().strip();
        // Cuts to 26 chars and strips again, so a cut that lands after a space leaves no trailing
        // blank; the result may be shorter than 26.
        return s.length() > MAX_NAME ? s.substring(0, MAX_NAME).strip() : s;
    }

    // ── upkeep ──────────────────────────────────────────────────────────

    /** Mining a base's beacon removes the base and drops the module. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getState().is(Blocks.BEACON)) return;
        StellarBases data = get(level.getServer());
        // Only a beacon that was a base is handled further; mining an ordinary beacon leaves
        // everything unchanged and drops no module.
        if (data.bases.remove(key(level.dimension().location().toString(), event.getPos())) == null) return;
        data.setDirty();
        BlockPos p = event.getPos();
        level.addFreshEntity(new ItemEntity(level, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5,
                new ItemStack(DratalioItems.STELLAR_BASE_MODULE.get())));
        sync(level.getServer());
        StationFilters.basesChanged(level);
    }

    /** Drop records whose beacon is gone without a {@link BlockEvent.BreakEvent}.
     *  Loaded chunks only — an unloaded one proves nothing. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 100 ticks; the offset 37 only picks which tick in each 100, for example
        // ticks 37, 137 and 237.
        if (server.getTickCount() % 100 != 37) return; // every 100 ticks
        StellarBases data = get(server);
        if (data.bases.isEmpty()) return;
        boolean changed = data.bases.values().removeIf(b -> {
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, ResourceLocation.parse(b.dim())));
            // A missing dimension or an unloaded chunk keeps the record, so only a loaded block
            // that is no longer a beacon removes a base.
            boolean gone = level != null && level.isLoaded(b.pos())
                    && !level.getBlockState(b.pos()).is(Blocks.BEACON);
            // Called inside removeIf, so each removed base notifies its own level, and a level
            // that loses two bases in one pass is notified twice.
            if (gone) StationFilters.basesChanged(level);
            return gone;
        });
        if (changed) { data.setDirty(); sync(server); }
    }

    // ── sync ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p)
            PacketDistributor.sendToPlayer(p, list(p.server));
    }

    private static void sync(MinecraftServer server) {
        PacketDistributor.sendToAllPlayers(list(server));
    }

    private static SyncPayload list(MinecraftServer server) {
        // A snapshot of the current bases, so later map changes do not alter a payload already
        // built.
        return new SyncPayload(List.copyOf(get(server).bases.values()));
    }

    // ── persistence ─────────────────────────────────────────────────────

    private static StellarBases load(CompoundTag tag, HolderLookup.Provider registries) {
        StellarBases b = new StellarBases();
        // Entries of any type other than compound are not read.
        ListTag list = tag.getList("bases", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            Base base = new Base(t.getString("dim"),
                    new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z")), t.getString("name"));
            // Keys are rebuilt from the stored dim and position; two entries with the same key
            // leave only the later one.
            b.bases.put(key(base.dim(), base.pos()), base);
        }
        return b;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Base base : bases.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("dim", base.dim());
            t.putInt("x", base.pos().getX());
            t.putInt("y", base.pos().getY());
            t.putInt("z", base.pos().getZ());
            t.putString("name", base.name());
            list.add(t);
        }
        tag.put("bases", list);
        return tag;
    }

    // ── network ─────────────────────────────────────────────────────────

    /** Server → client: open the naming box for this beacon. */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(Dratalio.id("base_open"));
        public static final StreamCodec<FriendlyByteBuf, OpenPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBlockPos(p.pos), buf -> new OpenPayload(buf.readBlockPos()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: the chosen name. Revalidated server-side. */
    public record NamePayload(BlockPos pos, String name) implements CustomPacketPayload {
        public static final Type<NamePayload> TYPE = new Type<>(Dratalio.id("base_name"));
        public static final StreamCodec<FriendlyByteBuf, NamePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeUtf(p.name); },
                buf -> new NamePayload(buf.readBlockPos(), buf.readUtf()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: the full list of bases. */
    public record SyncPayload(List<Base> bases) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE = new Type<>(Dratalio.id("base_sync"));
        public static final StreamCodec<FriendlyByteBuf, SyncPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The count goes first as a VarInt, and each entry then follows as dim,
                    // position and name, the same order the reader uses.
                    buf.writeVarInt(p.bases.size());
                    for (Base b : p.bases) { buf.writeUtf(b.dim()); buf.writeBlockPos(b.pos()); buf.writeUtf(b.name()); }
                },
                buf -> {
                    int n = buf.readVarInt();
                    // The reader sizes its list from the count sent by the writer before reading
                    // the entries.
                    List<Base> out = new ArrayList<>(n);
                    for (int i = 0; i < n; i++)
                        out.add(new Base(buf.readUtf(), buf.readBlockPos(), buf.readUtf()));
                    return new SyncPayload(out);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ── registration ────────────────────────────────────────────────────

    public static void register(IEventBus modBus) {
        modBus.addListener(StellarBases::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version for every payload registered here.
        PayloadRegistrar r = event.registrar("1");
        // Client handlers run through enqueueWork, so the screen and client state are touched on
        // the main thread rather than the network thread.
        r.playToClient(OpenPayload.TYPE, OpenPayload.STREAM_CODEC, (OpenPayload p, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> BaseNameScreen.open(p.pos)));
        r.playToClient(SyncPayload.TYPE, SyncPayload.STREAM_CODEC, (SyncPayload p, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> StellarBasesClient.set(p.bases)));
        r.playToClient(StationModelPayload.TYPE, StationModelPayload.STREAM_CODEC, (StationModelPayload p, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> StationSightClient.receive(p)));
        r.playToServer(NamePayload.TYPE, NamePayload.STREAM_CODEC, (NamePayload p, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer sp) name(sp, p.pos, p.name);
                }));
    }
}
