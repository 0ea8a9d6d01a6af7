// Stand-in for com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper (Distant Horizons API): a block state as DH sees it.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    /** The block id. */
    String getSerialString();
}
