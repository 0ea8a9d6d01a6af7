// Stand-in for com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange (Distant Horizons API): the depth range DH renders with.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDepthRange {
    NEGATIVE_ONE_TO_ONE,
    ZERO_TO_POS_ONE
}
