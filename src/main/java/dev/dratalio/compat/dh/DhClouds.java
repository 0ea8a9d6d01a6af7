package dev.dratalio.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeGenericObjectRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;

import dev.dratalio.client.PlanetSkyRenderer;

import net.minecraft.client.Minecraft;

/**
 * Hides Distant Horizons' cloud layer on worlds without clouds.
 *
 * <p>Canceling {@code BeforeGenericObjectRender} for the
 * {@code distanthorizons:clouds} object removes that pass for the frame.</p>
 *
 * <p>Same contract as the rest of the DH side : this class is never loaded
 * unless Distant Horizons is present (see {@link DhCompat#init}), so it may
 * reference {@code com.seibel.*} freely.</p>
 */
final class DhClouds extends DhApiBeforeGenericObjectRenderEvent {

    private DhClouds() {}

    static void register() {
        DhApi.events.bind(DhApiBeforeGenericObjectRenderEvent.class, new DhClouds());
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<EventParam> event) {
        // Null-guarded so a parameterless event passes through without being canceled.
        EventParam p = event.value;
        // Namespace and path are compared ignoring case, so both "distanthorizons" and
        // "DistantHorizons" match.
        if (p == null
                || !"DistantHorizons".equalsIgnoreCase(p.resourceLocationNamespace)
                || !"Clouds".equalsIgnoreCase(p.resourceLocationPath))
            return;
        Minecraft mc = Minecraft.getInstance();
        // Only canceled while a level is loaded; on menus the cloud pass is left alone.
        if (mc.level != null && PlanetSkyRenderer.noClouds(mc.level)) event.cancelEvent();
    }
}
