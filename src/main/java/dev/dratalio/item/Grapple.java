package dev.dratalio.item;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Server half of the grapple: the hook's entity type and the release sent by the owner's client.
 * The throw is {@link GrapplingHookItem}, the hook's flight and hold {@link GrappleHookEntity};
 * the pull runs on the owner's client (GrappleClient).
 */
public final class Grapple {

    /**
     * Entities are registered under the "dratalio" namespace, so the hook's id is
     * dratalio:grapple_hook.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "dratalio");

    /**
     * The tracking range is in chunks: 4 chunks is 64 blocks, more than the 48-block RANGE, so a
     * watching client keeps the hook while it exists.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrappleHookEntity>> HOOK =
            ENTITIES.register("grapple_hook", () -> EntityType.Builder
                    .<GrappleHookEntity>of(GrappleHookEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .build("grapple_hook"));

    private Grapple() {}

    /** Must be called once, from the mod constructor. The payload is registered by JumpNetwork. */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }

    /** Client to server: the owner let go of this hook (jump, or settled on top of its block). */
    public record ReleasePayload(int hookId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ReleasePayload> TYPE =
                new CustomPacketPayload.Type<>(Dratalio.id("grapple_release"));
        /**
         * The single field is written as a varint.
         */
        public static final StreamCodec<ByteBuf, ReleasePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ReleasePayload::hookId,
                ReleasePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void handle(ServerPlayer player, ReleasePayload payload) {
        // The id comes off the network: only a hook of the sender's own, in the sender's level,
        // is released.
        if (player.level().getEntity(payload.hookId()) instanceof GrappleHookEntity hook && hook.owner() == player) {
            // Releasing removes the hook. Whatever clients see, it is gone from the server.
            hook.release();
        }
    }
}
