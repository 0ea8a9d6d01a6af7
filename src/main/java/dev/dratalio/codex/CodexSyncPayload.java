/*
 * Carries a snapshot of the player's fact keys, plus a flag that tells the login send apart from
 * later ones. TYPE identifies it under the mod's "codex_sync" id, and STREAM_CODEC writes the list
 * as UTF-8 strings followed by one boolean.
 */
package dev.dratalio.codex;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: the player's full discovered-facts set, sent on login and after each
 *  new discovery. */
public record CodexSyncPayload(List<String> facts, boolean initial) implements CustomPacketPayload {

    public static final Type<CodexSyncPayload> TYPE =
            new Type<>(Dratalio.id("codex_sync"));

    /**
     * The field order here is the wire order, so both sides decode in the same sequence.
     */
    public static final StreamCodec<ByteBuf, CodexSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), CodexSyncPayload::facts,
            ByteBufCodecs.BOOL, CodexSyncPayload::initial,
            CodexSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
