/*
 * Carries one jump sequence from server to client as a record, and its stream codec writes the
 * thirteen components in declaration order and reads them back in that same order. A negative
 * chargeTicks marks a cancel message, which cancel() builds and cancelled() tests, so this one
 * payload type both starts and stops the effect.
 */
package dev.dratalio.jump;

import dev.dratalio.Dratalio;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// The jump sequence sent to clients. Negative `chargeTicks` is the cancel sentinel.
public record JumpEffectPayload(int chargeTicks, int travelTicks, float lightYears,
                                String target, float hx, float hy, float hz,
                                double cx, double cy, double cz, float radius,
                                int dark,
                                // Destination star-system id.
                                String system)
        implements CustomPacketPayload {
    /**
     * The id is the channel key, so it must match on both sides and stay distinct from every other
     * Dratalio payload.
     */
    public static final Type<JumpEffectPayload> TYPE = new Type<>(Dratalio.id("jump_effect"));

    /**
     * Any change to the component list must be made in encode and decode together, since nothing
     * on the wire marks which bytes belong to which field.
     */
    public static final StreamCodec<FriendlyByteBuf, JumpEffectPayload> STREAM_CODEC =
            StreamCodec.of(JumpEffectPayload::encode, JumpEffectPayload::decode);

    // The cancel sentinel.
    public static JumpEffectPayload cancel() {
        // Only chargeTicks carries meaning here; the other fields are zeros and empty strings so
        // that the codec still has a value to write for every field.
        return new JumpEffectPayload(-1, 0, 0f, "", 0f, 0f, 0f, 0, 0, 0, 0f, 0, "");
    }

    public boolean cancelled() {
        // Any negative value counts as a cancel, not only the -1 that cancel() uses.
        return this.chargeTicks < 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Ints go out as VarInts, so small non-negative counts take few bytes, while a negative value
     * such as the -1 sentinel takes the full five.
     */
    private static void encode(FriendlyByteBuf buf, JumpEffectPayload p) {
        buf.writeVarInt(p.chargeTicks);
        buf.writeVarInt(p.travelTicks);
        buf.writeFloat(p.lightYears);
        buf.writeUtf(p.target);
        buf.writeFloat(p.hx);
        buf.writeFloat(p.hy);
        buf.writeFloat(p.hz);
        buf.writeDouble(p.cx);
        buf.writeDouble(p.cy);
        buf.writeDouble(p.cz);
        buf.writeFloat(p.radius);
        buf.writeVarInt(p.dark);
        buf.writeUtf(p.system);
    }

    private static JumpEffectPayload decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads run in the same order as the
        // writes in encode.
        return new JumpEffectPayload(buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readUtf(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readVarInt(),
                buf.readUtf());
    }
}
