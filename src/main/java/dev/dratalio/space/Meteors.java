/*
 * Forces shooting stars on an atmospheric planet from a command until the next dawn, and keeps
 * clients informed of that deadline. force computes an absolute game-time deadline, records it in
 * FORCED for the player's dimension and sends a ForcePayload to each player in that level. sync
 * resends the recorded deadline to a player who logs in or changes dimension, but only while it is
 * still in the future. Expired entries stay in the map and are skipped by sync.
 */
package dev.dratalio.space;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Etoiles filantes forcees sur une planete a atmosphere jusqu'a l'aube ; l'echeance est envoyee
 * aux joueurs presents, puis a ceux qui se connectent ou arrivent dans la dimension.
 */
@EventBusSubscriber(modid = "dratalio")
public final class Meteors {
    /**
     * Dimension to the game time at which forced meteors end; there is one deadline per dimension,
     * so a second force replaces the first.
     */
    private static final Map<ResourceKey<Level>, Long> FORCED = new HashMap<>();

    private Meteors() {}

    public static int force(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, for example the console.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Optional<PlanetDef> planet = Planets.byDimension(level.dimension());
        // Returning 0 is the command's failure result; nothing is stored or sent.
        if (planet.isEmpty() || !planet.get().atmosphere()) {
            ctx.getSource().sendFailure(Component.literal(
                "Pas d'etoiles filantes ici : il faut etre sur une planete a atmosphere."));
            return 0;
        }
        // Day time is wrapped into 0 to 23999, and dawn is taken as 23000.
        long day = level.getDayTime() % 24000L;
        // For example, day 18000 gives 5000 ticks, while day 23500 gives 24000 - 23500 + 23000 =
        // 23500 ticks, reaching the next 23000; exactly 23000 gives a full 24000.
        long untilDawn = day < 23000L ? 23000L - day : 24000L - day + 23000L;
        // The deadline is stored as absolute game time, which is why sync compares it with
        // getGameTime rather than day time.
        long until = level.getGameTime() + untilDawn;
        FORCED.put(level.dimension(), until);

        // Only players already in this level are told now; anyone arriving later is covered by
        // sync.
        for (ServerPlayer p : level.players()) {
            send(p, level.dimension(), until);
        }
        // The true flag also broadcasts the success message to server operators.
        ctx.getSource().sendSuccess(() -> Component.literal("Etoiles filantes sur "
            + planet.get().displayName() + " jusqu'a la fin de la nuit."), true);
        return 1;
    }

    private static void send(ServerPlayer p, ResourceKey<Level> dim, long until) {
        // The dimension travels as its location string, such as "dratalio:" followed by the planet
        // id.
        PacketDistributor.sendToPlayer(p, new ForcePayload(dim.location().toString(), until));
    }

    private static void sync(ServerPlayer p) {
        Long until = FORCED.get(p.level().dimension());
        // Nothing is sent when the player's current dimension has no entry or its deadline has
        // passed.
        if (until != null && until > p.level().getGameTime()) {
            send(p, p.level().dimension(), until);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            sync(p);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            sync(p);
        }
    }

    /**
     * On the wire the dimension string comes first as UTF-8, then the deadline as a
     * variable-length long; composite reads them back in the same order into the constructor.
     */
    public record ForcePayload(String dimension, long until) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ForcePayload> TYPE =
            new CustomPacketPayload.Type<>(Dratalio.id("meteors_forced"));

        public static final StreamCodec<ByteBuf, ForcePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ForcePayload::dimension,
            ByteBufCodecs.VAR_LONG, ForcePayload::until,
            ForcePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
