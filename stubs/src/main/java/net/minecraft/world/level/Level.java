// Stand-in for net.minecraft.world.level.Level (Minecraft 1.21.1): one dimension. The blocks are kept by
// column in a map (air where nothing was set), block entities by position, and entities in a list; heights
// and sky access are found by scanning the column, block light from the light-emitting blocks nearby.
// Chunks are always loaded. ServerLevel owns the blocks and entities; ClientLevel reads its server level's
// blocks and keeps copies of its entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final ResourceKey<Biome> biome;
    protected final Columns blocks;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    /** A level with no blocks yet, whose biome (everywhere) is the one its dimension names. */
    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, ResourceKey<Biome> biome) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.biome = biome;
        this.blocks = new Columns();
        this.isClientSide = false;
    }

    /** The client's view of a server level: the same dimension and the same blocks. */
    protected Level(Level mirrored) {
        this.dimension = mirrored.dimension;
        this.dimensionType = mirrored.dimensionType;
        this.biome = mirrored.biome;
        this.blocks = mirrored.blocks;
        this.isClientSide = true;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    /** The live list of this level's entities (players included). */
    protected abstract List<Entity> entities();

    public abstract WorldBorder getWorldBorder();

    // --- blocks ---

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.get(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Breaks the block (no loot tables exist here, so nothing drops); false where there was air. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        // dropBlock and breaker are ignored. Minecraft also drops loot when asked, shows break
        // particles and sends a game event.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Sends a block's change to clients (here: refreshes the client level's copy of its block entity). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        // A new object on every call, unlike Minecraft, which returns the loaded chunk.
        return new ChunkAccess(new ChunkPos(chunkX, chunkZ));
    }

    /** One above the highest block of the column that this kind of heightmap counts; the bottom if none. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer y = blocks.top(x, z, type.isOpaque());
        return y == null ? getMinBuildHeight() : y + 1;
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    /** Sky light (15 under open sky in a dimension with a sky, less the darkening) or block light, the greater. */
    @Override
    public int getRawBrightness(BlockPos pos, int skyDarkening) {
        int sky = dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 - skyDarkening : 0;
        return Math.max(sky, blocks.blockLight(pos));
    }

    // --- time ---

    public float getTimeOfDay(float partialTick) {
        return dimensionType.timeOfDay(getDayTime());
    }

    /** No weather is simulated here. */
    public float getRainLevel(float partialTick) {
        return 0.0F;
    }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities()) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    /** The nearest living non-spectator player (creative ones too unless creativePlayers is true), within maxDistance if >= 0. */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativePlayers) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            // Dead players are skipped here. Minecraft's filter only leaves out spectators, and
            // creative players when asked.
            if (p.isRemoved() || p.isSpectator() || !p.isAlive() || (creativePlayers && p.isCreative())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    // --- sounds and particles (nothing is heard or drawn here; a server level posts PlayLevelSoundEvent) ---

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (!isClientSide) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition(
                    this, new net.minecraft.world.phys.Vec3(x, y, z),
                    net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source));
        }
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /**
     * The level's biome everywhere: the one its dimension names (the fixed biome, or the first of its list), as
     * registered from the data files; a biome not among them (a vanilla one) has no key here.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return registryAccess().registryOrThrow(Registries.BIOME).getHolder(biome)
                .<Holder<Biome>>map(h -> h).orElseGet(() -> Holder.direct(new Biome()));
    }

    /**
     * A level's blocks, by column: (x, z) -> y -> state. Air is not stored. Shared by a server level and the
     * client level that mirrors it. Light-emitting blocks are also listed, for block light.
     */
    protected static final class Columns {
        private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
        private final Set<BlockPos> lights = new HashSet<>();

        private static long key(int x, int z) {
            return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
        }

        public BlockState get(int x, int y, int z) {
            TreeMap<Integer, BlockState> column = columns.get(key(x, z));
            BlockState s = column == null ? null : column.get(y);
            return s == null ? Blocks.AIR.defaultBlockState() : s;
        }

        public void set(BlockPos pos, BlockState state) {
            long k = key(pos.getX(), pos.getZ());
            if (state.isAir()) {
                TreeMap<Integer, BlockState> column = columns.get(k);
                if (column != null) {
                    column.remove(pos.getY());
                    if (column.isEmpty()) columns.remove(k);
                }
            } else {
                columns.computeIfAbsent(k, c -> new TreeMap<>()).put(pos.getY(), state);
            }
            if (state.getLightEmission() > 0) lights.add(pos.immutable());
            else lights.remove(pos);
        }

        /** The highest y in the column whose block passes the test, or null. */
        Integer top(int x, int z, Predicate<BlockState> test) {
            TreeMap<Integer, BlockState> column = columns.get(key(x, z));
            if (column == null) return null;
            for (Map.Entry<Integer, BlockState> e : column.descendingMap().entrySet()) {
                if (test.test(e.getValue())) return e.getKey();
            }
            return null;
        }

        /** Light from the nearest emitters, fading by one per block of distance (walls don't shade here). */
        int blockLight(BlockPos pos) {
            int best = 0;
            for (BlockPos l : lights) {
                int d = Math.abs(l.getX() - pos.getX()) + Math.abs(l.getY() - pos.getY()) + Math.abs(l.getZ() - pos.getZ());
                if (d < 15) best = Math.max(best, get(l.getX(), l.getY(), l.getZ()).getLightEmission() - d);
            }
            return best;
        }
    }
}
