/*
 * Sets up the persistent per-player codex state and the channel that pushes it to clients. Calling
 * register hooks both the attachment register and the payload listener onto the mod event bus. The
 * attachment stores CodexData through its codec and survives death, and each incoming sync payload
 * is handed to CodexClient on the client's main thread.
 */
package dev.dratalio.codex;

import dev.dratalio.client.CodexClient;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registers the codex player attachment and its sync payload. */
public final class Codex {

    /**
     * Attachment types here are namespaced "dratalio" and only take effect once register(modBus)
     * attaches this register to the bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "dratalio");

    /** The player's discovered entries; copied on death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CodexData>> DATA = ATTACHMENTS.register("codex",
            () -> AttachmentType.builder(() -> new CodexData())
                    .serialize(CodexData.CODEC)
                    .copyOnDeath()
                    .build());

    private Codex() {}

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        modBus.addListener(Codex::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar is grouped under network version "1".
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(CodexSyncPayload.TYPE, CodexSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> CodexClient.receive(payload)));
    }
}
