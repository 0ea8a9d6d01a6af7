package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The player's projection of their own ship for the helmet marker: a position
 * when the ship is in the player's world ({@code here}), otherwise {@code where},
 * the name of the world the ship is in. {@link #NONE} clears the marker.
 */
public record ShipMarkerPayload(boolean active, boolean here,
                                double x, double y, double z,
                                String where) implements CustomPacketPayload {

    public static final Type<ShipMarkerPayload> TYPE = new Type<>(Dratalio.id("ship_marker"));
    /**
     * Sent to clear the marker; inactive, with zero position and an empty name.
     */
    public static final ShipMarkerPayload NONE = new ShipMarkerPayload(false, false, 0, 0, 0, "");

    /**
     * The reader relies on this exact field order.
     */
    public static final StreamCodec<FriendlyByteBuf, ShipMarkerPayload> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                buf.writeBoolean(m.active);
                buf.writeBoolean(m.here);
                buf.writeDouble(m.x);
                buf.writeDouble(m.y);
                // Coordinates are meaningful only when here is true; otherwise where carries the
                // world name.
                buf.writeDouble(m.z);
                buf.writeUtf(m.where);
            },
            buf -> new ShipMarkerPayload(
                    buf.readBoolean(), buf.readBoolean(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
