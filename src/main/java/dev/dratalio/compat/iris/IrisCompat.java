/*
 * Keeps all direct references to Iris in one class. It reads the shader pack state, the
 * shadow-pass flag and the sun path angle through the public API. It reaches the active pipeline's
 * private render targets by reflection to get the depth texture rendered without translucents.
 */
package dev.dratalio.compat.iris;

import java.lang.reflect.Field;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.targets.RenderTargets;

/**
 * Bridge isolé vers l'API publique d'Iris et son depth buffer privé.
 */
public final class IrisCompat {
    /**
     * Reflected field looked up once on first use and reused afterwards.
     */
    private static Field renderTargets;

    private IrisCompat() {}

    /** Depth texture OpenGL du pipeline Iris actif, ou 0 si elle n'est pas disponible. */
    public static int depthWithoutTranslucents() throws ReflectiveOperationException {
        WorldRenderingPipeline p = Iris.getPipelineManager().getPipelineNullable();
        // No pipeline, or one that is not Iris's own, yields 0.
        if (!(p instanceof IrisRenderingPipeline pipeline)) return 0;
        if (renderTargets == null) {
            Field f = IrisRenderingPipeline.class.getDeclaredField("renderTargets");
            f.setAccessible(true);
            renderTargets = f;
        }
        RenderTargets t = (RenderTargets) renderTargets.get(pipeline);
        // Missing render targets or a missing depth texture also yield 0, so callers treat 0 as
        // unavailable.
        return t != null && t.getDepthTextureNoTranslucents() != null
                ? t.getDepthTextureNoTranslucents().getTextureId() : 0;
    }

    public static boolean packActive() {
        return IrisApi.getInstance().isShaderPackInUse();
    }

    public static boolean shadowPass() {
        return IrisApi.getInstance().isRenderingShadowPass();
    }

    public static float sunPathRotation() {
        return IrisApi.getInstance().getSunPathRotation();
    }
}
