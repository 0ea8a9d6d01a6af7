// Stand-in for com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent (Distant Horizons API): fired before DH renders its LODs; cancelling skips the frame.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeRenderEvent implements IDhApiEvent<DhApiRenderParam> {
    public abstract void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event);

    @Override
    public final void fireEvent(DhApiEventParam<DhApiRenderParam> input) {
        beforeRender((DhApiCancelableEventParam<DhApiRenderParam>) input);
    }
}
