// Stand-in for com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory (Distant Horizons API): makes block state and biome wrappers from ids.
package com.seibel.distanthorizons.api.interfaces.factories;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.io.IOException;

public interface IDhApiWrapperFactory {
    IDhApiBlockStateWrapper getAirBlockStateWrapper();

    /** The default state of the block with this id; IOException when no such block exists. */
    IDhApiBlockStateWrapper getDefaultBlockStateWrapper(String resourceLocation, IDhApiLevelWrapper level) throws IOException;

    /** IOException when the id is malformed. */
    IDhApiBiomeWrapper getBiomeWrapper(String resourceLocation, IDhApiLevelWrapper level) throws IOException;
}
