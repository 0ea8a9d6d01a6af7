package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The pose of a ship seen from outside, for players who are not aboard it.
 *
 * <p>{@code system} is the frame of the position: a star-system id for space coordinates, or
 * {@code "@" + dimension id} for world coordinates in that dimension. {@code gone} = true means
 * the slot's ship left sight; only {@link #slot} is then read.
 */
public record ShipSightPayload(int slot, String system, int tick,
                               double x, double y, double z,
                               float qx, float qy, float qz, float qw,
                               float vx, float vy, float vz,
                               boolean gone) implements CustomPacketPayload {

    /**
     * Channel id; distinct from the other sight payloads, which share the client handler name.
     */
    public static final Type<ShipSightPayload> TYPE = new Type<>(Dratalio.id("ship_sight"));

    /**
     * Write and read order must match field by field.
     */
    public static final StreamCodec<FriendlyByteBuf, ShipSightPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Slot and tick are varints: small non-negative values take fewer bytes than a
                // fixed int, while negative ones take five.
                buf.writeVarInt(p.slot);
                buf.writeUtf(p.system);
                buf.writeVarInt(p.tick);
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeFloat(p.qx); buf.writeFloat(p.qy); buf.writeFloat(p.qz); buf.writeFloat(p.qw);
                buf.writeFloat(p.vx); buf.writeFloat(p.vy); buf.writeFloat(p.vz);
                // The flag goes last. It is still always written and read, so a gone packet has
                // the same layout as a full one.
                buf.writeBoolean(p.gone);
            },
            buf -> new ShipSightPayload(buf.readVarInt(), buf.readUtf(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readBoolean()));

    /** Snapshot of a cruising ship, in its system's space coordinates. */
    public static ShipSightPayload of(CruiseShip s, int tick) {
        // Position stays double (large space coordinates); rotation and velocity are narrowed to
        // float for the wire, as in FlightStatePayload.
        return new ShipSightPayload(s.slot, s.system, tick,
                s.pos.x, s.pos.y, s.pos.z,
                (float) s.rot.x, (float) s.rot.y, (float) s.rot.z, (float) s.rot.w,
                (float) s.vel.x, (float) s.vel.y, (float) s.vel.z, false);
    }

    /** The slot's ship is no longer in sight. */
    public static ShipSightPayload gone(int slot) {
        // Empty system, identity rotation (qw 1) and zero motion, so anything that reads these
        // fields anyway still gets a valid pose.
        return new ShipSightPayload(slot, "", 0, 0, 0, 0, 0f, 0f, 0f, 1f, 0f, 0f, 0f, true);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
