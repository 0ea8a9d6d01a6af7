// Stand-in for com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper (Distant Horizons API): a biome as DH sees it.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBiomeWrapper {
    /** The biome id. */
    String getSerialString();
}
