/*
 * Stores a jukebox's playback state (song id, repeat flag, start game time and a play counter) and
 * derives from game time whether it is still playing, so nothing ticks. Clients send an
 * ActionPayload, and handle checks it, changes the state and calls sync. The resulting block
 * update carries the full saved tag to clients. On the client each loaded entity registers itself
 * with StellarJukeboxClient and unregisters on removal.
 */
package dev.dratalio.block;

import dev.dratalio.Dratalio;
import dev.dratalio.DratalioSounds;
import dev.dratalio.client.StellarJukeboxClient;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The jukebox keeps the playback state and syncs it to clients, which register it for local playback.
 */
public class StellarJukeboxBlockEntity extends BlockEntity {
    public record Song(String id, Supplier<SoundEvent> sound, int ticks) {
        public String titleKey() {
            return "song.dratalio." + id;
        }
    }

    /**
     * Lengths are in game ticks, 20 per second, so space's 4284 ticks run 214.2 seconds. playing
     * uses these lengths to tell when a non-repeating song has ended.
     */
    public static final List<Song> SONGS = List.of(
            new Song("space", DratalioSounds.MUSIC_SPACE, 4284),
            new Song("voyage", DratalioSounds.MUSIC_VOYAGE, 4838),
            new Song("souvenir", DratalioSounds.MUSIC_SOUVENIR, 2026),
            new Song("une_note_de_fin", DratalioSounds.MUSIC_NOTE_DE_FIN, 3838),
            new Song("il_sait", DratalioSounds.MUSIC_IL_SAIT, 1422),
            new Song("la_fin_te_fuit", DratalioSounds.MUSIC_LA_FIN_TE_FUIT, 1238));
    public static final double RANGE = 48;

    /**
     * An empty id matches no song, so it means stopped.
     */
    private String song = "";
    private boolean loop = true;
    private long start;
    /**
     * Goes up by one on every accepted play, even a replay of the same song.
     */
    private int epoch;

    public StellarJukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(DratalioBlocks.STELLAR_JUKEBOX_ENTITY.get(), pos, state);
    }

    /**
     * Linear search of SONGS. It returns null for an unknown or empty id, which callers treat as
     * no song.
     */
    public static Song song(String id) {
        for (var s : SONGS) if (s.id().equals(id)) return s;
        return null;
    }

    public Song song() { return song(song); }
    public boolean loop() { return loop; }
    public long start() { return start; }
    public int epoch() { return epoch; }
    /**
     * With repeat on, a set song plays indefinitely. With it off, il_sait (1422 ticks) started at
     * tick 1000 still plays at 2421 but not from 2422.
     */
    public boolean playing(long now) { var s = song(); return s != null && (loop || now - start < s.ticks()); }

    public static void handle(ServerPlayer player, ActionPayload p) {
        // Actions come from clients, so the target must really be a jukebox within 8 blocks
        // (squared distance 64). The distance comes first, so a far position never loads its chunk.
        if (player.distanceToSqr(p.pos().getX() + 0.5, p.pos().getY() + 0.5, p.pos().getZ() + 0.5) > 64) return;
        if (!(player.level().getBlockEntity(p.pos()) instanceof StellarJukeboxBlockEntity box)) return;
        var now = player.level().getGameTime();
        switch (p.action()) {
            case "play" -> {
                // An unknown song id is ignored without syncing.
                if (song(p.arg()) == null) return;
                box.song = p.arg();
                box.start = now;
                box.epoch++;
            }
            // Stopping only clears the id; repeat, start and epoch stay as they were.
            case "stop" -> box.song = "";
            case "loop" -> {
                // Turning repeat off folds the elapsed time into the current pass, so the song
                // plays on to its end instead of counting as already finished.
                var current = box.song();
                // Example: space (4284 ticks) started at 0 and toggled at 5000 gives start = 5000
                // - 716 = 4284, so 3568 ticks remain. Turning repeat back on only flips the flag.
                if (box.loop && current != null) box.start = now - ((now - box.start) % current.ticks());
                box.loop = !box.loop;
            }
            default -> { return; }
        }
        box.sync();
    }

    private void sync() {
        // setChanged marks the entity for saving. The block update then makes the server send
        // getUpdatePacket to clients, which is how the new state reaches them.
        setChanged();
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide) StellarJukeboxClient.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide) StellarJukeboxClient.remove(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("song", song);
        tag.putBoolean("loop", loop);
        tag.putLong("start", start);
        tag.putInt("epoch", epoch);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        song = tag.getString("song");
        // A tag without loop reads as repeat on, matching the field default. Missing song, start
        // and epoch read as empty and zero.
        loop = !tag.contains("loop") || tag.getBoolean("loop");
        start = tag.getLong("start");
        epoch = tag.getInt("epoch");
    }

    /**
     * The update tag is the full save data, so clients receive song, loop, start and epoch exactly
     * as stored.
     */
    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    /**
     * Sent by clients and processed by handle on the server. action is play, stop or loop, and arg
     * is the song id, which only play reads.
     */
    public record ActionPayload(BlockPos pos, String action, String arg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionPayload> TYPE = new CustomPacketPayload.Type<>(Dratalio.id("jukebox_action"));
        public static final StreamCodec<ByteBuf, ActionPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ActionPayload::pos,
                ByteBufCodecs.STRING_UTF8, ActionPayload::action,
                ByteBufCodecs.STRING_UTF8, ActionPayload::arg,
                ActionPayload::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
