// Stand-in for com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType (Distant Horizons API): what a world generator override produces.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGeneratorReturnType {
    VANILLA_CHUNKS,
    API_CHUNKS,
    API_DATA_SOURCES
}
