// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.21.1): the client's view of a
// server level. It reads the same blocks and time; it keeps its own copies of the server's entities (less
// the server players; the client's own players are added to it), refreshed from them when looked up, and of
// the block entities, made from the server's update tag (onLoad on the client) and refreshed when the
// server sends the block.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Map<Integer, Entity> copies = new LinkedHashMap<>();
    private long copiedAt = Long.MIN_VALUE;

    /** The client level of that server level; it becomes the level's mirror and copies its block entities. */
    public ClientLevel(ServerLevel server) {
        super(server);
        this.server = server;
        server.setClientLevel(this);
    }

    /** The client leaves this level: its block entity copies are removed and the server level is no longer mirrored. */
    public void close() {
        for (BlockPos pos : List.copyOf(blockEntities.keySet())) removeBlockEntity(pos);
        if (server.getClientLevel() == this) server.setClientLevel(null);
    }

    // --- what the server tells its mirror ---

    /** A block entity appeared on the server: the client makes its own from the update tag. */
    public void serverBlockEntityAdded(BlockEntity serverBe) {
        BlockEntity copy = serverBe.getType().create(serverBe.getBlockPos(), serverBe.getBlockState());
        if (copy == null) return;
        setBlockEntity(copy);
        copy.handleUpdateTag(serverBe.getUpdateTag(registryAccess()), registryAccess());
        copy.onLoad();
    }

    public void serverBlockEntityRemoved(BlockPos pos) {
        removeBlockEntity(pos);
    }

    /** The server sent the block: the copy takes the state and the block entity's update packet, if any. */
    public void serverBlockUpdated(BlockPos pos) {
        BlockEntity serverBe = server.getBlockEntity(pos);
        if (serverBe == null) return;
        BlockEntity copy = getBlockEntity(pos);
        if (copy == null) {
            serverBlockEntityAdded(serverBe);
            return;
        }
        copy.setBlockState(serverBe.getBlockState());
        Packet<?> packet = serverBe.getUpdatePacket();
        if (packet instanceof ClientboundBlockEntityDataPacket data && !data.getTag().isEmpty()) {
            copy.loadWithComponents(data.getTag(), registryAccess());
        }
    }

    // --- players on the client ---

    /** An entity enters the client level; the client's own players are kept here. */
    public void addEntity(Entity entity) {
        // Entities other than client players are ignored, while Minecraft's ClientLevel stores any
        // entity added.
        if (entity instanceof AbstractClientPlayer p && !players.contains(p)) players.add(p);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        // Only players go by id; Minecraft's ClientLevel removes any entity, while copies here go
        // only when their server entity does.
        players.removeIf(p -> p.getId() == id);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    /** The client's copies of the server level's entities (its own players), refreshed before every look-up. */
    @Override
    protected List<Entity> entities() {
        syncCopies();
        List<Entity> out = new ArrayList<>(copies.values());
        out.addAll(players);
        return out;
    }

    /**
     * Brings the copies in line with the server level's other entities, as the game's entity packets would:
     * a new entity gets a copy of its type in this level (same id and UUID), a gone one's copy is removed, and
     * each copy takes its entity's position (the previous one kept once per game tick), rotation, motion,
     * ground state, age and synced data.
     */
    private void syncCopies() {
        boolean newTick = server.getGameTime() != copiedAt;
        copiedAt = server.getGameTime();
        Set<Integer> live = new HashSet<>();
        for (Entity e : server.getAllEntities()) {
            if (e instanceof ServerPlayer || e.isRemoved()) continue;
            Entity c = copies.get(e.getId());
            if (c == null || c.getType() != e.getType()) {
                c = e.getType().create(this);
                if (c == null) continue;
                c.setId(e.getId());
                c.setUUID(e.getUUID());
                c.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                copies.put(e.getId(), c);
            } else if (newTick) {
                c.setOldPosAndRot();
            }
            live.add(e.getId());
            c.setPos(e.getX(), e.getY(), e.getZ());
            c.setYRot(e.getYRot());
            c.setXRot(e.getXRot());
            c.setYHeadRot(e.getYHeadRot());
            c.setDeltaMovement(e.getDeltaMovement());
            c.setOnGround(e.onGround());
            c.tickCount = e.tickCount;
            c.getEntityData().assignValues(e.getEntityData());
        }
        copies.values().removeIf(c -> {
            if (live.contains(c.getId())) return false;
            c.setRemoved(Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    /** The entities to draw (CLIENT's Minecraft.renderFrame; added by CLIENT, see CONTRACTS). */
    public Iterable<Entity> entitiesForRendering() {
        return entities();
    }

    /** The client's block entities (CLIENT's Minecraft.renderFrame; added by CLIENT, see CONTRACTS). */
    public java.util.Collection<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    // --- what the client reads from its server ---

    /** The client changes no blocks: the server does and the client sees them. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Returns false and changes nothing, unlike Minecraft's ClientLevel, which applies the
        // block change locally.
        return false;
    }

    /** Block ticks run on the server only. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getDayTime() {
        return server.getDayTime();
    }

    @Override
    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public int getSeaLevel() {
        return server.getSeaLevel();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return server.getWorldBorder();
    }

    public RecipeManager getRecipeManager() {
        return server.getServer().getRecipeManager();
    }

    // --- sky (computed from the time of day; no weather) ---

    public DimensionSpecialEffects effects() {
        return DimensionSpecialEffects.forType(dimensionType());
    }

    /** Daylight, 0 at night to 1 at day. */
    private float daylight(float partialTick) {
        float c = Mth.cos(getTimeOfDay(partialTick) * (float) (Math.PI * 2));
        return Mth.clamp(c * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    /** How bright the sky lets the world be: 0.2 at night to 1 at day. */
    public float getSkyDarken(float partialTick) {
        return 0.2F + 0.8F * daylight(partialTick);
    }

    /** Star brightness, 0 by day to 0.5 at night. */
    public float getStarBrightness(float partialTick) {
        float c = Mth.cos(getTimeOfDay(partialTick) * (float) (Math.PI * 2));
        float s = Mth.clamp(1.0F - (c * 2.0F + 0.25F), 0.0F, 1.0F);
        return s * s * 0.5F;
    }

    /** A clear-sky blue, darkened by night. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        float light = daylight(partialTick);
        // A fixed blue that ignores pos; Minecraft's ClientLevel blends the biome sky colours
        // there and dims for rain and thunder.
        return new Vec3(0.47 * light, 0.65 * light, 1.0 * light);
    }

    @Override
    public String toString() {
        return "ClientLevel[" + dimension().location() + "]";
    }
}
