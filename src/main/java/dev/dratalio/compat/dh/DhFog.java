/*
 * Thins Distant Horizons' far and height fog as the camera climbs out of a planet's air, using
 * PlanetSkyRenderer.atmosphereThinning at the camera's y. A negative value leaves DH's fog alone,
 * 0.995 or more cancels fog rendering, and 0.005 or less keeps it. Values in between scale all
 * four thickness bounds by one minus the thinning.
 */
package dev.dratalio.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiFogRenderParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam;

import dev.dratalio.ClientConfig;
import dev.dratalio.client.PlanetSkyRenderer;

import net.minecraft.client.Minecraft;

final class DhFog extends DhApiBeforeFogRenderEvent {

    private DhFog() {}

    static void register() {
        DhApi.events.bind(DhApiBeforeFogRenderEvent.class, new DhFog());
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<EventParam> event) {
        // With this client option off, DH's fog is never altered.
        if (!ClientConfig.DH_FOG.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        double camY = mc.gameRenderer.getMainCamera().getPosition().y;
        float thin = PlanetSkyRenderer.atmosphereThinning(mc.level, camY);
        if (thin < 0f) return;                  // nothing defines our air here : leave DH's fog alone
        if (thin >= 0.995f) { event.cancelEvent(); return; }
        if (thin <= 0.005f) return;             // full atmosphere : leave DH's fog unchanged

        // Scale the ORIGINAL render values, not whatever a previous subscriber
        // left in place.
        float k = 1f - thin;
        // For example, thin 0.25 gives k 0.75, so an original far-fog max thickness of 0.8 becomes
        // 0.6; reading the original values keeps the scaling from compounding.
        DhApiFogRenderParam src = event.value.getOriginalFogRenderParam();
        DhApiMutableFogRenderParam fog = event.value.getFogRenderParam();
        fog.setFarFogMinThickness(src.getFarFogMinThickness() * k);
        fog.setFarFogMaxThickness(src.getFarFogMaxThickness() * k);
        fog.setHeightFogMinThickness(src.getHeightFogMinThickness() * k);
        fog.setHeightFogMaxThickness(src.getHeightFogMaxThickness() * k);
    }
}
