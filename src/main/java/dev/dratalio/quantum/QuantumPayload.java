package dev.dratalio.quantum;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A quantum error windup has started at a terminal (server → client).
 *
 * <p>{@link #ticks()} is the windup length ({@link Quantum#ERROR_TICKS});
 * {@link #crew()} marks players aboard or close to the terminal, and
 * {@link #open()} marks the player who inserted the key.
 */
public record QuantumPayload(BlockPos pos, int ticks, boolean crew, boolean open)
        implements CustomPacketPayload {
    /**
     * The client registers its handler under this id.
     */
    public static final Type<QuantumPayload> TYPE = new Type<>(Dratalio.id("quantum_error"));
    /**
     * Field order here is the wire order: position, ticks, crew flag, opener flag.
     */
    public static final StreamCodec<ByteBuf, QuantumPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, QuantumPayload::pos,
            ByteBufCodecs.VAR_INT, QuantumPayload::ticks,
            ByteBufCodecs.BOOL, QuantumPayload::crew,
            ByteBufCodecs.BOOL, QuantumPayload::open,
            QuantumPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
