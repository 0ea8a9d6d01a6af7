// Stand-in for com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam (Distant Horizons API): the value an event handler receives.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
