/*
 * Carries one sample of pilot input from a cabin terminal: the terminal's block position and then
 * five axis values. The codec writes the position and then the floats in declaration order. The
 * decoder reads them back in that same order and passes each float through clamp, so the receiving
 * side only sees values in [-1, 1].
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Commandes de vol : poussée, lacet, tangage, roulis et portance, bornés à [-1, 1] à la lecture.
 */
public record FlightControlPayload(BlockPos terminal, float throttle, float yaw, float pitch, float roll, float lift)
        implements CustomPacketPayload {

    public static final Type<FlightControlPayload> TYPE =
            new Type<>(Dratalio.id("flight_control"));

    public static final StreamCodec<FriendlyByteBuf, FlightControlPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The write order must match the read order in the decoder below; swapping
                        // two writes would feed one axis into another.
                        buf.writeBlockPos(p.terminal);
                        buf.writeFloat(p.throttle);
                        buf.writeFloat(p.yaw);
                        buf.writeFloat(p.pitch);
                        buf.writeFloat(p.roll);
                        buf.writeFloat(p.lift);
                    },
                    buf -> new FlightControlPayload(
                            buf.readBlockPos(),
                            clamp(buf.readFloat()),
                            clamp(buf.readFloat()),
                            clamp(buf.readFloat()),
                            clamp(buf.readFloat()),
                            clamp(buf.readFloat())
                    )
            );

    private static float clamp(float v) {
        // Math.max and Math.min return NaN for a NaN argument, so NaN is mapped to 0 first; other
        // values are pinned to the bounds, e.g. +Infinity gives 1 and -3.5 gives -1.
        return Float.isNaN(v) ? 0f : Math.max(-1f, Math.min(1f, v));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
