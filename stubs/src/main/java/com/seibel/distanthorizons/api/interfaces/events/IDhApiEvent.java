// Stand-in for com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent (Distant Horizons API): an event handler DH fires with a parameter of type T.
package com.seibel.distanthorizons.api.interfaces.events;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public interface IDhApiEvent<T> {
    void fireEvent(DhApiEventParam<T> input);
}
