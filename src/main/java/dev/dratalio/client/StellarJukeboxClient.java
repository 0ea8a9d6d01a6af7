package dev.dratalio.client;

import dev.dratalio.block.StellarJukeboxBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * La musique des bornes a disques stellaires, cote client.
 *
 * <p>Une {@link Track} par borne qui joue ; son volume suit la distance du joueur a la borne,
 * et elle s'eteint en fondu quand la borne se tait ou disparait. Tout s'arrete sans monde
 * et a la deconnexion.</p>
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class StellarJukeboxClient {

    /** Le rayon plein des musiques autour de chaque borne. */
    private static final double NEAR = 4.0;

    /** Les bornes connues du client. */
    private static final Set<StellarJukeboxBlockEntity> KNOWN
            = Collections.newSetFromMap(new IdentityHashMap<>());

    /** La musique en cours, par position de borne. */
    private static final Map<BlockPos, Track> TRACKS = new HashMap<>();

    private StellarJukeboxClient() {}

    public static void add(StellarJukeboxBlockEntity be) {
        KNOWN.add(be);
    }

    public static void remove(StellarJukeboxBlockEntity be) {
        KNOWN.remove(be);
    }

    /** Au moins une borne se fait-elle entendre ? */
    public static boolean audible() {
        for (Track t : TRACKS.values()) {
            // A track below 0.02 of volume is treated as inaudible.
            if (!t.isStopped() && t.heard() > 0.02F) return true;
        }

        return false;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) { stopAll(); return; }

        long now = mc.level.getGameTime();

        // Les bornes encore valides, par position.
        Map<BlockPos, StellarJukeboxBlockEntity> here = new HashMap<>();
        // The loop iterates over a copy because KNOWN is pruned during the walk.
        for (StellarJukeboxBlockEntity be : List.copyOf(KNOWN)) {
            if (be.isRemoved() || be.getLevel() != mc.level) {
                KNOWN.remove(be);
                continue;
            }

            here.put(be.getBlockPos(), be);
        }

        // Fin de vie des musiques arretees.
        for (Map.Entry<BlockPos, Track> e : new ArrayList<>(TRACKS.entrySet())) {
            Track t = e.getValue();
            t.waited++;

            // Sursis de 40 tiques avant de juger une musique inactive dans le gestionnaire de sons.
            if (!t.isStopped() && (t.waited <= 40 || mc.getSoundManager().isActive(t))) {
                // Nulling box makes Track.tick start the fade; the entry stays until the sound
                // stops.
                if (!here.containsKey(e.getKey())) t.box = null; // borne disparue : fondu
                continue;
            }

            TRACKS.remove(e.getKey());
        }

        // Naissance des musiques : une borne joue et n'a pas encore de musique.
        for (StellarJukeboxBlockEntity be : here.values()) {
            StellarJukeboxBlockEntity.Song song = be.song();
            Track t = TRACKS.get(be.getBlockPos());

            // La diffusion a change, ou s'est tue : cette musique s'eteindra en fondu.
            if (t != null && (song == null || t.epoch != be.epoch() || !t.song.equals(song.id()))) {
                t.box = null;
                continue;
            }

            // A non-looping song is not started within its last 200 ticks, and no song starts
            // beyond 48 blocks.
            if (t == null && song != null && be.playing(now)
                    && (be.loop() || now - be.start() <= song.ticks() - 200/* (10s) */)
                    && !(distance(mc, be.getBlockPos()) > 48.0)) {

                t = new Track(be, song);
                TRACKS.put(be.getBlockPos(), t);
                mc.getSoundManager().play(t);
            }
        }
    }

    private static double distance(Minecraft mc, BlockPos p) {
        return Math.sqrt(mc.player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5));
    }

    /** Arret net de tout (plus de monde, deconnexion). */
    private static void stopAll() {
        // Tracks are stopped at once, without a fade.
        for (Track t : TRACKS.values()) {
            Minecraft.getInstance().getSoundManager().stop(t);
        }

        TRACKS.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll();
        KNOWN.clear();
    }

    /** La musique d'une borne : volume selon la distance, fondu a l'arret. */
    private static final class Track extends AbstractTickableSoundInstance {
        /**
         * Set to null when the box disappears or changes, which triggers the fade.
         */
        StellarJukeboxBlockEntity box;// nul des que la borne a disparu ou a change : fondu
        final BlockPos pos;
        final String song;

        final int epoch;
        int age;
        /** Tiques vecus, pour laisser a la musique le temps de demarrer avant de juger sa fin. */
        int waited;

        private float fade = 1F;

        Track(StellarJukeboxBlockEntity box, StellarJukeboxBlockEntity.Song song) {
            super(song.sound().get(), SoundSource.RECORDS, SoundInstance.createUnseededRandom());

            this.box = box;
            this.pos = box.getBlockPos();
            this.song = song.id();
            this.epoch = box.epoch();

            // Son relatif a l'auditeur, sans attenuation : le volume est calcule a la main.
            looping = true;
            delay = 0;
            relative = true;
            attenuation = Attenuation.NONE;
            x = 0;
            y = 0;
            z = 0;
            volume = level(distance(Minecraft.getInstance(), pos));
        }

        /** La musique peut demarrer a volume nul. */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        /** Le volume reellement entendu ici. */
        float heard() {
            return volume;
        }

        /** 1.0 pres de la borne, 0.0 au-dela de 48 blocs. */
        private static float level(double d) {
            // Linear from 1 at 4 blocks down to 0 at 48 blocks; for example, d=26 gives 0.5.
            double k = 1 - (d - NEAR) / 44.0;

            return (float) Math.max(0, Math.min(1, k));
        }

        @Override
        public void tick() {
            age++;

            Minecraft mc = Minecraft.getInstance();

            boolean on = this.box != null && mc.level != null && mc.player != null && !this.box.isRemoved()
                    && this.box.playing(mc.level.getGameTime());

            // Borne qui se tait ou disparait : fondu de 0.05 par tique.
            if (!on) {
                // At 0.05 per tick, a full fade takes 20 ticks.
                this.fade -= 0.05F;
                if (this.fade <= 0) { this.stop(); return; }
            }

            // A missing player counts as 48 blocks, which gives zero volume but does not stop the
            // sound.
            double d = mc.player == null ? 48.0 : distance(mc, this.pos);

            // Trop loin : arret net.
            if (d > 52.0) { this.stop(); return; }

            this.volume = Math.max(0, this.fade) * level(d);
        }
    }
}
