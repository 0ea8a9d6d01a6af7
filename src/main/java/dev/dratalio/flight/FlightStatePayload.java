/*
 * Carries one ship's snapshot across the network: of copies a CruiseShip's fields into the record,
 * and STREAM_CODEC writes them in declaration order. The reader builds the record straight from
 * constructor arguments, and Java evaluates those left to right, so the argument order must mirror
 * the write order exactly. Any field added, removed or reordered has to change in the writer, the
 * reader and of together.
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Live kinematic state of a flying ship, synced to clients.
 *
 * <p>Carrying the ship's actual position + linear velocity + quaternion lets the
 * client advance the state by its velocity between snapshots and pull toward the
 * next authoritative one.
 *
 * <p>{@link #mode} of {@code -1} means "this ship is gone" — the client drops it.
 */
public record FlightStatePayload(int slot, String system, BlockPos anchor, int forward,
                                 double x, double y, double z,
                                 double vx, double vy, double vz,
                                 float qx, float qy, float qz, float qw,
                                 float throttle, float speed, float limit,
                                 int mode, int timer, String entryPlanet,
                                 BlockPos boundsMin, BlockPos boundsMax,
                                 int tick) implements CustomPacketPayload {

    public static final Type<FlightStatePayload> TYPE =
            new Type<>(Dratalio.id("flight_state"));

    public static final StreamCodec<FriendlyByteBuf, FlightStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.slot);
                buf.writeUtf(p.system);
                buf.writeBlockPos(p.anchor);
                // forward comes from get3DDataValue, so it is 0 to 5 and fits one byte; readByte
                // sign-extends, which leaves those values unchanged.
                buf.writeByte(p.forward);
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeDouble(p.vx); buf.writeDouble(p.vy); buf.writeDouble(p.vz);
                buf.writeFloat(p.qx); buf.writeFloat(p.qy); buf.writeFloat(p.qz); buf.writeFloat(p.qw);
                buf.writeFloat(p.throttle); buf.writeFloat(p.speed); buf.writeFloat(p.limit);
                // The -1 "gone" mode survives the single byte: writeByte keeps the low 8 bits
                // (0xFF), and readByte sign-extends that back to -1. Mode ordinals must stay below
                // 128 to round-trip.
                buf.writeByte(p.mode); buf.writeVarInt(p.timer); buf.writeUtf(p.entryPlanet);
                buf.writeBlockPos(p.boundsMin); buf.writeBlockPos(p.boundsMax);
                // The tick is a varint, so small non-negative values take fewer bytes.
                buf.writeVarInt(p.tick);
            },
            buf -> new FlightStatePayload(
                    buf.readVarInt(), buf.readUtf(), buf.readBlockPos(), buf.readByte(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readByte(), buf.readVarInt(), buf.readUtf(),
                    buf.readBlockPos(), buf.readBlockPos(), buf.readVarInt()));

    /** Snapshot a {@link CruiseShip}. {@code gone} = true marks it removed. */
    public static FlightStatePayload of(CruiseShip s, boolean gone, int tick) {
        // Position and velocity stay double, but rotation, throttle, speed and the limit are
        // narrowed to float. The limit comes from speedLimit() at snapshot time. gone replaces the
        // mode ordinal with -1.
        return new FlightStatePayload(
                s.slot, s.system, s.anchor, s.forward.get3DDataValue(),
                s.pos.x, s.pos.y, s.pos.z,
                s.vel.x, s.vel.y, s.vel.z,
                (float) s.rot.x, (float) s.rot.y, (float) s.rot.z, (float) s.rot.w,
                (float) s.throttle, (float) s.speed, (float) s.speedLimit(),
                gone ? -1 : s.mode.ordinal(), s.timer, s.entryPlanet,
                s.boundsMin, s.boundsMax, tick);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
