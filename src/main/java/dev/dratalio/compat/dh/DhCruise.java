/*
 * Cancels Distant Horizons' whole render pass on each frame where the local player's x position
 * lies inside a cruise lane of the current dimension, as decided by Cruise.inLane.
 */
package dev.dratalio.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import dev.dratalio.flight.Cruise;

import net.minecraft.client.Minecraft;

/**
 * Stops Distant Horizons from rendering while the player is inside a cruise lane.
 */
final class DhCruise extends DhApiBeforeRenderEvent {

    private DhCruise() {}

    static void register() {
        DhApi.events.bind(DhApiBeforeRenderEvent.class, new DhCruise());
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
        Minecraft mc = Minecraft.getInstance();
        // Level and player must both exist because the lane test needs the dimension and the
        // player's x; before a world is joined nothing is cancelled.
        if (mc.level != null && mc.player != null
                && Cruise.inLane(mc.level.dimension(), mc.player.getX()))
            event.cancelEvent();
    }
}
