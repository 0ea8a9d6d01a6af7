// Stand-in for net.minecraft.server.players.PlayerList (Minecraft 1.21.1): the server's players: login
// (joins its level, the client follows it when it has no player yet, then PlayerLoggedInEvent),
// operators, lookup, respawn (a new ServerPlayer, PlayerEvent.Clone, PlayerRespawnEvent) and logout
// (PlayerLoggedOutEvent).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        // The client joins first, so what the login event sends reaches it.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player == null) {
            mc.connect(player);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Gives the player operator rights (permission level 4). */
    public void op(ServerPlayer player) {
        // Sets level 4 directly, unlike the game, which adds the player to the server's operator
        // list.
        player.setPermissionLevel(4);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Replaces the player with a new one at the overworld spawn (same name and UUID), keeping what
     * survives (see ServerPlayer.restoreFrom), and posts Clone then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        player.remove(Entity.RemovalReason.DISCARDED);
        // Always the overworld spawn here, unlike the game, which uses the player's own respawn
        // point and dimension when one is set.
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getScoreboardName());
        fresh.restoreFrom(player, keepAllPlayerData);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        BlockPos spawn = level.getSharedSpawnPos();
        fresh.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        players.add(fresh);
        level.addNewPlayer(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    /** Logs the player out: PlayerLoggedOutEvent, then it leaves its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }
}
