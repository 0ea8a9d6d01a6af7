// Stand-in for com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource (Distant Horizons API): the LOD data a world generator fills, one column of data points per (x, z).
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;

import java.util.List;

public interface IDhApiFullDataSource {
    int getWidthInDataColumns();

    /** Replaces column (x, z) with a copy of dataPoints, generated up to step. */
    void setApiDataPointColumn(int x, int z, EDhApiWorldGenerationStep step, List<DhApiTerrainDataPoint> dataPoints);
}
