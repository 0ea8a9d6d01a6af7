// Stand-in for com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGeneratorOverrideRegister (Distant Horizons API): the world generators registered per level.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiWorldGeneratorOverrideRegister {
    DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper levelWrapper, IDhApiWorldGenerator worldGenerator);

    /** Stand-in: the generator registered for the wrapped level, or null. */
    IDhApiWorldGenerator get(IDhApiLevelWrapper levelWrapper);
}
