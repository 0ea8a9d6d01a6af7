// Stand-in for com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper (Distant Horizons API): a level as DH sees it.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;

public interface IDhApiLevelWrapper {
    EDhApiLevelType getLevelType();

    /** The game's level object (a ServerLevel or ClientLevel). */
    Object getWrappedMcObject();
}
