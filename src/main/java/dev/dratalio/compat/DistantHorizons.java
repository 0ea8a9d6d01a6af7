package dev.dratalio.compat;

import dev.dratalio.Dratalio;
import dev.dratalio.compat.dh.DhCompat;

import net.neoforged.fml.ModList;

import org.joml.Matrix4f;

/**
 * Distant Horizons optional integration, resolved once. Only the compat classes
 * reference {@code com.seibel.*}; everything else of Dratalio stays loadable
 * without DH present, and any integration failure disables DH's side features
 * without touching vanilla gameplay.
 */
public final class DistantHorizons {

    public static final String MOD_ID = "distanthorizons";

    /** The LOD depth buffer as DH exposes it. */
    public record LodDepth(int texture, Matrix4f projInverse, boolean zeroToOne) {}

    /**
     * Read once at class load; a mod list change later in the session is not seen here.
     */
    private static final boolean PRESENT = ModList.get().isLoaded(MOD_ID);
    /** Bumped once per frame; stale DH snapshots are rejected. */
    private static long frame;
    /**
     * Set on the first failure and never cleared, so one bad DH build logs a single warning and
     * stops further calls.
     */
    private static boolean depthBroken;

    private DistantHorizons() {}

    /** The current frame counter. */
    public static long frame() { return frame; }

    /** Advances the frame counter. */
    public static void nextFrame() { frame++; }

    /**
     * The LOD depth buffer captured during the current frame, for our per-pixel
     * depth test, or null when DH is absent, failed, or has nothing for this
     * frame. A frame DH missed rejects itself, so a stale depth buffer is never
     * handed over.
     */
    public static LodDepth lodDepth() {
        if (!PRESENT || depthBroken) return null;
        try {
            return DhCompat.lodDepth();
        } catch (LinkageError | RuntimeException e) {
            depthBroken = true;
            Dratalio.LOGGER.warn("Dratalio : profondeur des LOD de Distant Horizons desactivee ({})", e.toString());
            return null;
        }
    }

    /**
     * Safe to call without DH; the failure is logged and nothing is retried or remembered here.
     */
    public static void init(boolean client) {
        if (!ModList.get().isLoaded(MOD_ID)) return;
        try {
            DhCompat.init(client);
        } catch (LinkageError | RuntimeException e) {
            Dratalio.LOGGER.warn("Dratalio : integration Distant Horizons desactivee ({})", e.toString());
        }
    }
}
