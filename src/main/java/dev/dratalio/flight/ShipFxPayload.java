package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A one-shot cosmetic burst for a ship, drawn client-side. {@code kind} names the
 * effect; {@code system} and the position place it, with a size and a direction.
 */
public record ShipFxPayload(String kind, String system, double x, double y, double z,
                            float size, float dx, float dy, float dz) implements CustomPacketPayload {

    /**
     * Channel id shared with the client-side handler.
     */
    public static final Type<ShipFxPayload> TYPE = new Type<>(Dratalio.id("ship_fx"));

    /**
     * Write and read order must match field by field.
     */
    public static final StreamCodec<FriendlyByteBuf, ShipFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.kind); buf.writeUtf(p.system);
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                // The size comes before the three direction components; reordering breaks existing
                // clients.
                buf.writeFloat(p.size);
                buf.writeFloat(p.dx); buf.writeFloat(p.dy); buf.writeFloat(p.dz);
            },
            buf -> new ShipFxPayload(buf.readUtf(), buf.readUtf(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
