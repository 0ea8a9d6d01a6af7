// Stand-in for com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep (Distant Horizons API): how far a LOD column's data has been generated.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGenerationStep {
    EMPTY,
    BIOMES,
    NOISE,
    SURFACE,
    FEATURES,
    LIGHT
}
