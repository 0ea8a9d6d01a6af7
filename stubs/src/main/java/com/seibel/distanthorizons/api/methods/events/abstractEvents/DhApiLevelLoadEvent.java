// Stand-in for com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent (Distant Horizons API): fired when DH loads a level.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelLoadEvent implements IDhApiEvent<DhApiLevelLoadEvent.EventParam> {
    public abstract void onLevelLoad(DhApiEventParam<EventParam> input);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        onLevelLoad(input);
    }

    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
