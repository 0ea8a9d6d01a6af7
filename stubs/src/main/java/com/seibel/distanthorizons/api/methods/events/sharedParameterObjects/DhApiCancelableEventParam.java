// Stand-in for com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam (Distant Horizons API): an event value a handler can cancel.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> extends DhApiEventParam<T> {
    private boolean canceled;

    public DhApiCancelableEventParam(T value) {
        super(value);
    }

    public void cancelEvent() { canceled = true; }

    public boolean isEventCanceled() { return canceled; }
}
