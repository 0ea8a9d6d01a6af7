// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.21.1): the client's view of a
// server level. It reads the same blocks, time and entities (the server's, less the server players, plus
// the client's own players) and keeps its own copies of the block entities, made from the server's update
// tag (onLoad on the client) and refreshed when the server sends the block.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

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
        if (entity instanceof AbstractClientPlayer p && !players.contains(p)) players.add(p);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        players.removeIf(p -> p.getId() == id);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    @Override
    protected List<Entity> entities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.getAllEntities()) if (!(e instanceof ServerPlayer)) out.add(e);
        out.addAll(players);
        return out;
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
        return new Vec3(0.47 * light, 0.65 * light, 1.0 * light);
    }

    @Override
    public String toString() {
        return "ClientLevel[" + dimension().location() + "]";
    }
}
