// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.21.1): the server's player. It
// keeps every chat and action-bar message it is sent, in order (messages()), and hands them to the
// client when the client mirrors this player; it has a game mode, a permission level, teleports
// across levels (posting PlayerChangedDimensionEvent), takes its client's moves (moveFromClient)
// and builds its command source.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final List<Component> messages = new ArrayList<>();
    private int permissionLevel;

    /** A player named `name` (its UUID derives from the name, as for offline players) at the level's spawn. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        BlockPos spawn = level.getSharedSpawnPos();
        moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    // ---- game mode and permissions ----

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    /** Set by PlayerList.op. */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
                permissionLevel, getName().getString(), getDisplayName(), server, this);
    }

    // ---- messages ----

    /** Every chat and action-bar message this player was sent, in order. */
    public List<Component> messages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(message);
        if (mirroredByClient()) {
            Minecraft.getInstance().handleSystemMessage(message, overlay);
        }
    }

    /** Whether the client's LocalPlayer is this player's mirror. */
    private boolean mirroredByClient() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null && mc.player.mirrored() == this;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    // ---- moving ----

    /** Without a client moving it, the player stands on the ground when a block is right under its feet. */
    @Override
    public void tick() {
        super.tick();
        if (!mirroredByClient()) {
            setOnGround(standsOnBlock());
        }
    }

    /**
     * The move its client made (the game's move packet): position, rotation, motion and ground; the
     * fall is counted here, so landing hurts on this side.
     */
    public void moveFromClient(double x, double y, double z, float yRot, float xRot, Vec3 motion, boolean onGround) {
        double dy = y - getY();
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        yHeadRot = yRot;
        setDeltaMovement(motion);
        setOnGround(onGround);
        if (abilities.flying) {
            fallDistance = 0;
        } else {
            updateFall(dy);
        }
    }

    /** Moves the player, into another level when it differs, posting PlayerChangedDimensionEvent then. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = serverLevel();
        if (level == from) {
            moveTo(x, y, z, yaw, pitch);
            setYHeadRot(yaw);
            return;
        }
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        setLevel(level);
        moveTo(x, y, z, yaw, pitch);
        setYHeadRot(yaw);
        level.addNewPlayer(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The inventory is dropped whatever the keepInventory rule says; the game keeps it when
        // that rule is on.
        inventory.dropAll();
    }

    /**
     * Takes over what survives from the player it replaces: everything when it did not die (the
     * End's exit), else only the attachments marked copyOnDeath; game mode and permissions always.
     */
    public void restoreFrom(ServerPlayer old, boolean alive) {
        // On death nothing of the inventory carries over here; the game carries it, and the
        // experience, when keepInventory is on.
        if (alive) {
            inventory.replaceWith(old.inventory);
            setHealth(old.getHealth());
            foodData = old.foodData;
            getPersistentData().merge(old.getPersistentData());
        }
        old.copyAttachmentsTo(this, !alive);
        gameMode.setGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        permissionLevel = old.permissionLevel;
    }
}
