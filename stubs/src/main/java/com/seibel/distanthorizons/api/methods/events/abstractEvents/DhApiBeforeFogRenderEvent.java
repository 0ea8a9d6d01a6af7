// Stand-in for com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent (Distant Horizons API): fired before DH draws its fog; handlers may change or cancel it.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiFogRenderParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam;

public abstract class DhApiBeforeFogRenderEvent implements IDhApiEvent<DhApiBeforeFogRenderEvent.EventParam> {
    public abstract void beforeRender(DhApiCancelableEventParam<EventParam> event);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        beforeRender((DhApiCancelableEventParam<EventParam>) input);
    }

    /** The fog as DH computed it, and the copy handlers change. */
    public static class EventParam {
        private final DhApiFogRenderParam original;
        private final DhApiMutableFogRenderParam fog;

        public EventParam(DhApiFogRenderParam original) {
            this.original = original;
            this.fog = new DhApiMutableFogRenderParam(original);
        }

        public DhApiFogRenderParam getOriginalFogRenderParam() { return original; }

        public DhApiMutableFogRenderParam getFogRenderParam() { return fog; }
    }
}
