// Stand-in for com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator (Distant Horizons API): a mod's LOD generator for a level.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public interface IDhApiWorldGenerator extends Closeable {
    byte getSmallestDataDetailLevel();

    byte getLargestDataDetailLevel();

    EDhApiWorldGeneratorReturnType getReturnType();

    boolean runApiValidation();

    void preGeneratorTaskStart();

    @Override
    void close();

    /** Fills the pooled data source for the LOD at (lodPosX, lodPosZ) and hands it to resultConsumer. */
    CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int lodPosX, int lodPosZ, byte detailLevel,
                                        IDhApiFullDataSource pooledFullDataSource, EDhApiDistantGeneratorMode generatorMode,
                                        ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> resultConsumer);
}
