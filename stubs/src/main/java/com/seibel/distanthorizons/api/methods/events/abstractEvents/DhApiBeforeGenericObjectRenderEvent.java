// Stand-in for com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeGenericObjectRenderEvent (Distant Horizons API): fired before DH renders one of its generic objects (clouds ...); cancelling skips it.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiBeforeGenericObjectRenderEvent implements IDhApiEvent<DhApiBeforeGenericObjectRenderEvent.EventParam> {
    public abstract void beforeRender(DhApiCancelableEventParam<EventParam> event);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        beforeRender((DhApiCancelableEventParam<EventParam>) input);
    }

    /** The id of the object about to render. */
    public static class EventParam {
        public final String resourceLocationNamespace;
        public final String resourceLocationPath;

        public EventParam(String resourceLocationNamespace, String resourceLocationPath) {
            this.resourceLocationNamespace = resourceLocationNamespace;
            this.resourceLocationPath = resourceLocationPath;
        }
    }
}
