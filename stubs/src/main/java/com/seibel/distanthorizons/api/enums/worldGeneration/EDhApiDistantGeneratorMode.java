// Stand-in for com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode (Distant Horizons API): how far DH's world generation goes.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiDistantGeneratorMode {
    PRE_EXISTING_ONLY,
    SURFACE,
    FEATURES,
    INTERNAL_SERVER
}
