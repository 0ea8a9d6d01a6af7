// Stand-in for com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType (Distant Horizons API): which side a level wrapper belongs to.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiLevelType {
    CLIENT_LEVEL,
    SERVER_LEVEL
}
