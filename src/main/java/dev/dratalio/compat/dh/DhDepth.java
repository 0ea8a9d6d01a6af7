package dev.dratalio.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import dev.dratalio.compat.DistantHorizons;
import dev.dratalio.flight.Cruise;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

/**
 * Hands our renderer the LOD depth buffer, so Dratalio's space can be depth
 * tested against the LOD world.
 *
 * <p>Each frame DH is about to render, the inverse of its projection matrix is
 * captured together with the frame number; {@link #current()} pairs it with
 * DH's depth texture only for that same frame.</p>
 */
final class DhDepth extends DhApiBeforeRenderEvent {

    /**
     * Volatile because DH events and the reader may run on different threads; read once into a
     * local to get a consistent value.
     */
    private static volatile Matrix4f projInverse;
    /**
     * Starts at -1 so nothing matches before the first capture.
     */
    private static volatile long frame = -1;

    private DhDepth() {}

    static void register() {
        DhApi.events.bind(DhApiBeforeRenderEvent.class, new DhDepth());
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
        Minecraft mc = Minecraft.getInstance();
        // Skip frames DH will not draw.
        if (event.isEventCanceled() || mc.level == null || mc.player == null
                || Cruise.inLane(mc.level.dimension(), mc.player.getX())) return;
        Matrix4f inv = toJoml(event.value.dhProjectionMatrix);
        // invert() works in place; a singular or non-finite result leaves the previous capture as
        // it was.
        if (inv == null || !inv.invert().isFinite()) return;
        projInverse = inv;
        frame = DistantHorizons.frame();
    }

    /** The DH depth buffer from the current frame, or null when there is none. */
    static DistantHorizons.LodDepth current() {
        Matrix4f inv = projInverse;
        // Only depth captured during the current frame is offered.
        if (frame != DistantHorizons.frame() || inv == null) return null;
        DhApiResult<Integer> tex = DhApi.Delayed.renderProxy.getDhDepthTextureGlId();
        // A failed, null or non-positive texture id means DH has no usable depth texture this
        // frame.
        if (tex == null || !tex.success || tex.payload == null || tex.payload <= 0) return null;
        // The matrix is copied so callers cannot alter the captured inverse.
        return new DistantHorizons.LodDepth(tex.payload, new Matrix4f(inv),
                DhApi.Delayed.renderProxy.getDepthRange() == EDhApiDepthRange.ZERO_TO_POS_ONE);
    }

    /**
     * Converts DH's matrix to JOML, picking the layout from where the perspective
     * -1 term sits; null when neither layout matches.
     */
    private static Matrix4f toJoml(DhApiMat4f m) {
        if (m == null) return null;
        // A -1 at m32 and not at m23 means DH's fields are transposed relative to JOML's column
        // order, so they are swapped; a -1 at m23 keeps the order as is.
        if (Math.abs(m.m32 + 1) < 1e-3f && Math.abs(m.m23 + 1) > 1e-3f)
            return new Matrix4f(m.m00, m.m10, m.m20, m.m30,
                    m.m01, m.m11, m.m21, m.m31,
                    m.m02, m.m12, m.m22, m.m32,
                    m.m03, m.m13, m.m23, m.m33);
        if (Math.abs(m.m23 + 1) < 1e-3f)
            return new Matrix4f(m.m00, m.m01, m.m02, m.m03,
                    m.m10, m.m11, m.m12, m.m13,
                    m.m20, m.m21, m.m22, m.m23,
                    m.m30, m.m31, m.m32, m.m33);
        return null;
    }
}
