/*
 * Carries a ship slot and a flat array of world-space marker coordinates from the server to the
 * crew. The hand-written codec writes the slot, then the value count, then each double. The reader
 * reads them back in the same order, capping how many values it will accept.
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Asteroid warnings (server → crew): nearest-first world-space marker
 * points ([x,y,z]* doubles); empty clears.
 */
public record AsteroidRadarPayload(int slot, double[] points) implements CustomPacketPayload {

    public static final Type<AsteroidRadarPayload> TYPE =
            new Type<>(Dratalio.id("asteroid_radar"));

    public static final StreamCodec<FriendlyByteBuf, AsteroidRadarPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The write order is slot, count, then every value in x, y, z triples; the
                        // reader below must consume them in this same order.
                        buf.writeVarInt(p.slot);
                        buf.writeVarInt(p.points.length);
                        for (double d : p.points) buf.writeDouble(d);
                    },
                    buf -> {
                        int slot = buf.readVarInt();
                        // The count is capped at MAX_MARKERS * 3, so at most 15 doubles (five
                        // markers) are read; a count of zero reads none.
                        int n = Math.min(buf.readVarInt(), AsteroidRadar.MAX_MARKERS * 3);
                        double[] pts = new double[n];
                        for (int i = 0; i < n; i++) pts[i] = buf.readDouble();
                        return new AsteroidRadarPayload(slot, pts);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
