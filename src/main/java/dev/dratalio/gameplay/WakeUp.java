package dev.dratalio.gameplay;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dratalio.Dratalio;
import dev.dratalio.client.WakeEffect;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Ebredes-felirat: a szerver kivalaszt egy feliratot, a kliens megjeleniti.
 *
 * Mikor szol:
 * <ul>
 *   <li><b>elso belepesnel</b>;</li>
 *   <li><b>minden halal utan</b>, a respawnkor.</li>
 * </ul>
 * A valasztas veletlen ({@link WakeEffect} 22 felirat kozul). Per-jatekos
 * allapot mentve + halalnal masolva (copyOnDeath), hogy az utolso felirat
 * ne ismetlodjon rogton.
 */
@EventBusSubscriber(modid = "dratalio")
public final class WakeUp {

    /** Hany felirat van a {@link WakeEffect}-ben. */
    public static final int MESSAGES = 22;

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "dratalio");

    /**
     * copyOnDeath carries arrived, dead and last onto the respawned player entity. Without it the
     * dead flag would be lost before onRespawn reads it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Data>> DATA =
            ATTACHMENTS.register("wake", () -> AttachmentType
                    .builder(Data::new).serialize(Data.CODEC).copyOnDeath().build());

    private WakeUp() {}

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        modBus.addListener(WakeUp::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Payload protocol version "1"; client and server must register the same version.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Payload.TYPE, Payload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> WakeEffect.start(payload.message())));
    }

    /** Az elso belepesnel egyszer. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Data d = p.getData(DATA);
        // arrived is persisted, so later logins stay silent. A respawn after death also sets it.
        if (d.arrived) {
            return;
        }
        d.arrived = true;
        send(p, d);
    }

    /** Halalkor megjeloli, hogy a respawnkor ebredes jar. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isDeadOrDying()) {
            return;
        }
        Data d = p.getData(DATA);
        // Set on the first tick while dying; onRespawn clears it. The flag survives the death copy
        // and triggers the respawn message.
        if (!d.dead) {
            d.dead = true;
        }
    }

    /** Ujjaszuletes = ebredes, ha elotte halal volt ({@code dead}). */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Data d = p.getData(DATA);
        if (!d.dead) {
            // For example, returning from the End: the player respawns without having died.
            return; // halal nelkuli respawn
        }
        // The flag is cleared before send. If the player is a spectator, the wake-up is skipped
        // rather than kept for later.
        d.dead = false;
        d.arrived = true;
        send(p, d);
    }

    private static void send(ServerPlayer p, Data d) {
        if (p.isSpectator()) {
            return; // nezo modban nincs ebredes
        }
        // veletlen, az elozotol mindig elter
        int i = p.getRandom().nextInt(d.last >= 0 && d.last < MESSAGES ? MESSAGES - 1 : MESSAGES);
        // The range check is not repeated here: a stored last ≥ 22 means the full range was drawn,
        // so only i ≥ last gets shifted and the result can reach 22 or beyond.
        if (d.last >= 0 && i >= d.last) {
            i++;
        }
        d.last = i;
        PacketDistributor.sendToPlayer(p, new Payload(i));
    }

    /** A szerver kuldi a kivalasztott felirat sorszamat. */
    public record Payload(int message) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(Dratalio.id("wake_up"));
        /**
         * Only the message index travels; the client maps it to text and is not told how many
         * messages exist.
         */
        public static final StreamCodec<FriendlyByteBuf, Payload> STREAM_CODEC = StreamCodec
                .of((buf, p) -> buf.writeVarInt(p.message), buf -> new Payload(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Jatekosonkenti allapot (halalnal masolva). */
    public static final class Data {
        /**
         * Missing fields default to false, false and -1, matching the no-arg constructor.
         */
        static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("arrived", false).forGetter(d -> d.arrived),
                Codec.BOOL.optionalFieldOf("dead", false).forGetter(d -> d.dead),
                // az utolso felirat: azt nem ismetli rogton
                Codec.INT.optionalFieldOf("last", -1).forGetter(d -> d.last)
        ).apply(i, Data::new));

        /** Kapott-e mar ebredest. */
        boolean arrived;
        /** Meghalt-e, azaz jar-e ebredes a respawnkor. */
        boolean dead;
        /** Az utolso, mar elhangzott felirat (-1: meg egy sem). */
        int last;

        Data() {
            this(false, false, -1);
        }

        Data(boolean arrived, boolean dead, int last) {
            this.arrived = arrived;
            this.dead = dead;
            this.last = last;
        }
    }
}
