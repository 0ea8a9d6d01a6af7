// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.21.1): a level of the server. It owns the
// blocks (setBlock runs onRemove/onPlace, makes and drops block entities, posts the neighbour event), the
// entities and players, game and day time, scheduled block ticks, saved data (in <world>/data for the overworld,
// <world>/dimensions/<ns>/<path>/data for the others, when the server has a world folder) and the world border;
// tick() advances them. The client level of the same dimension mirrors it.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ScheduledTick> scheduled = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final WorldBorder border = new WorldBorder();
    private final ServerChunkCache chunkSource;
    private long gameTime;
    private long dayTime;
    private ClientLevel client;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, int seaLevel,
                       ResourceKey<Biome> biome) {
        super(dimension, type, biome);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, seaLevel);
        File world = server.getWorldFolder() == null ? null : server.getWorldFolder().toFile();
        File root = world == null || dimension.equals(Level.OVERWORLD) ? world
                : new File(world, "dimensions/" + dimension.location().getNamespace() + "/" + dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(root == null ? null : new File(root, "data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return server.getWorldSeed();
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    /** Where new and respawned players stand: on the top block of column 0, 0, or at sea level + 1 over an empty column. */
    public BlockPos getSharedSpawnPos() {
        int top = getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0);
        return new BlockPos(0, top > getMinBuildHeight() ? top : getSeaLevel() + 1, 0);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** The client level mirroring this one (set by the ClientLevel when it is made, cleared when it closes); it gets a copy of each block entity. */
    public void setClientLevel(ClientLevel client) {
        this.client = client;
        if (client != null) for (BlockEntity be : blockEntities.values()) client.serverBlockEntityAdded(be);
    }

    public ClientLevel getClientLevel() {
        return client;
    }

    // --- blocks ---

    /**
     * Sets the block: the old state's onRemove, the block entity made (setLevel, onLoad) or dropped
     * (setRemoved), the new state's onPlace; with UPDATE_CLIENTS the client's copy is refreshed, with
     * UPDATE_NEIGHBORS the neighbour event is posted and the neighbours are told; without
     * UPDATE_KNOWN_SHAPE the neighbours' shapes are updated.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        pos = pos.immutable();
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        blocks.set(pos, state);
        old.onRemove(this, pos, state, moved);
        BlockEntity be = getBlockEntity(pos);
        if (be != null && (!state.hasBlockEntity() || !be.getType().isValid(state))) {
            removeBlockEntity(pos);
            be = null;
        }
        if (state.hasBlockEntity()) {
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) {
                    setBlockEntity(be);
                    be.onLoad();
                }
            } else {
                be.setBlockState(state);
            }
        }
        state.onPlace(this, pos, old, moved);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) updateNeighbourShapes(pos, state);
        return true;
    }

    /** Each neighbour's shape is updated against the new state; one that becomes air is broken. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState was = getBlockState(n), now = was.updateShape(d.getOpposite(), state, this, n, pos);
            if (now == was) continue;
            if (now.isAir()) destroyBlock(n, true, null);
            else setBlock(n, now, Block.UPDATE_ALL);
        }
    }

    /** Posts the neighbour event for pos and, unless it is cancelled, tells the six neighbours. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        BlockEvent.NeighborNotifyEvent event = new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos),
                EnumSet.allOf(Direction.class), false);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        // Neighbours are told at once, in Direction.values() order (down, up, north, south, west,
        // east); the game tells west, east, down, up, north, south and queues chained updates.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, block, pos, false);
        }
    }

    @Override
    public void setBlockEntity(BlockEntity be) {
        super.setBlockEntity(be);
        if (client != null) client.serverBlockEntityAdded(be);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        super.removeBlockEntity(pos);
        if (client != null) client.serverBlockEntityRemoved(pos);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (client != null) client.serverBlockUpdated(pos);
    }

    /** Schedules a tick of the block at pos; ignored while one for that block there is pending (one per block and type). */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        if (scheduled.stream().anyMatch(t -> t.pos.equals(pos) && t.block == block)) return;
        scheduled.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    // --- entities ---

    @Override
    protected List<Entity> entities() {
        return entities;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    /** Adds the entity to this level (a player to the players too). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // No EntityJoinLevelEvent is posted here, unlike NeoForge, where cancelling that event
        // keeps the entity out of the level.
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        if (entity instanceof ServerPlayer p) players.add(p);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // This only drops the player from the lists; the game calls player.remove(reason), so
        // isRemoved() turns true there.
        entities.remove(player);
        players.remove(player);
    }

    /** Particles go to the players within 32 blocks; returns how many that is (nothing is drawn). */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players) if (p.distanceToSqr(x, y, z) < 32 * 32) sent++;
        return sent;
    }

    // --- tick ---

    /**
     * One game tick of this level: LevelTickEvent.Pre, time, due scheduled ticks, entity ticks, each
     * player's tick between PlayerTickEvent.Pre and Post, LevelTickEvent.Post.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        // Day time always advances here; the game advances it only while the doDaylightCycle rule
        // is on.
        dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduled.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) state.tick(this, t.pos, random);
        }
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && !(e instanceof ServerPlayer) && e.level() == this) e.tick();
        }
        entities.removeIf(e -> e.isRemoved() && !(e instanceof ServerPlayer));
        for (ServerPlayer p : List.copyOf(players)) {
            if (p.level() != this) continue;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            p.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }
}
