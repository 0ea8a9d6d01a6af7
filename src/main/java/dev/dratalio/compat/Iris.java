package dev.dratalio.compat;

import dev.dratalio.ClientConfig;
import dev.dratalio.Dratalio;
import dev.dratalio.compat.iris.IrisCompat;

import net.neoforged.fml.ModList;

public final class Iris {

    public static final String MOD_ID = "iris";
    /**
     * Resolved once at class load, like the DH check, so later queries cost no mod list lookup.
     */
    private static final boolean PRESENT = ModList.get().isLoaded(MOD_ID);
    /** Set on first failure so a broken Iris release degrades the sky, never crashes. */
    private static boolean broken;
    /** Set when the depth lookup fails, independently of {@link #broken}. */
    private static boolean depthBroken;

    private Iris() {}

    public static void init() {
        if (!PRESENT) return;
        String version = ModList.get().getModContainerById(MOD_ID)
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        Dratalio.LOGGER.info("Dratalio : Iris {} detecte, l'espace sera dessine apres le pack de shaders", version);
    }

    /**
     * Reports false once any call has failed, so callers treat a broken Iris like an absent one.
     */
    public static boolean present() { return PRESENT && !broken; }

    /**
     * A shader pack is active AND our integration is allowed. Neither alone is
     * enough : the user may run a pack without wanting our integration, and
     * when shaders are off we must behave exactly as if Iris weren't here.
     */
    public static boolean packActive() {
        return ClientConfig.SHADER_COMPAT.get() && packInUse();
    }

    /** Pack actually running, regardless of the user's choice to integrate or not. */
    public static boolean packInUse() {
        // Checked before touching IrisCompat so its classes are never loaded when Iris is missing
        // or already failed.
        if (!PRESENT || broken) return false;
        try {
            return IrisCompat.packActive();
        } catch (LinkageError | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /** True while the pack renders its shadow pass. */
    public static boolean shadowPass() {
        if (!packActive()) return false;
        try {
            return IrisCompat.shadowPass();
        } catch (LinkageError | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /** The pack's sun-path rotation, or 0 when there is none or it is not finite. */
    public static float sunPathRotation() {
        if (!packActive()) return 0f;
        try {
            float r = IrisCompat.sunPathRotation();
            return Float.isFinite(r) ? r : 0f;
        } catch (LinkageError | RuntimeException e) {
            fail(e);
            return 0f;
        }
    }

    /** The GL depth texture without translucents, or 0 when unavailable. */
    public static int depthWithoutTranslucents() {
        // A depth failure sets only depthBroken, leaving the rest of the Iris integration working.
        if (!packActive() || depthBroken) return 0;
        try {
            return IrisCompat.depthWithoutTranslucents();
        } catch (LinkageError | RuntimeException | ReflectiveOperationException e) {
            depthBroken = true;
            Dratalio.LOGGER.warn("Dratalio : profondeur d'Iris sans les translucides indisponible ({})", e.toString());
            return 0;
        }
    }

    /**
     * Latches broken for the rest of the session; the warning is logged once per failure path
     * reached before the latch.
     */
    private static void fail(Throwable e) {
        broken = true;
        Dratalio.LOGGER.warn("Dratalio : compatibilite Iris desactivee ({})", e.toString());
    }
}
