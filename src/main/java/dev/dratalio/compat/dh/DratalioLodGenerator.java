/*
 * Supplies Distant Horizons with far terrain by sampling the level's final density function
 * directly, without generating chunks. generateLod schedules fill on the pool Distant Horizons
 * passes in. fill walks every data column of the pooled source and asks LodColumns for vertical
 * segments at the column centre. It maps each segment kind to a block wrapper and writes the
 * column back. Block and biome wrappers are built on the first fill and then shared by all pool
 * threads.
 */
package dev.dratalio.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import dev.dratalio.Dratalio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Générateur LOD pour Distant Horizons : remplit chaque source de données demandée
 * à partir de la fonction de densité finale du terrain, sans générer de chunks
 * vanilla. Les blocs et le biome sont des wrappers récupérés de l'API.
 */
final class DratalioLodGenerator implements IDhApiWorldGenerator {
    /**
     * Block and biome names are resolved through the wrapper factory; subDepth and emptyAtOrBelow
     * are passed unchanged to LodColumns.column for every column.
     */
    record Palette(String top, String sub, String stone, String biome, int subDepth, double emptyAtOrBelow) {}

    private record Wrappers(IDhApiBlockStateWrapper air, IDhApiBlockStateWrapper top,
                            IDhApiBlockStateWrapper sub, IDhApiBlockStateWrapper stone,
                            IDhApiBiomeWrapper biome) {}

    private final ServerLevel level;
    private final IDhApiLevelWrapper levelWrapper;
    private final Palette palette;
    private final DensityFunction density;
    private final int minY;
    private final int height;
    private final int skyLight;
    /**
     * Null until the first fill builds it; volatile so a set stored by one pool thread is seen by
     * the others.
     */
    private volatile Wrappers wrappers;

    DratalioLodGenerator(ServerLevel level, IDhApiLevelWrapper levelWrapper, Palette palette) {
        this.level = level;
        this.levelWrapper = levelWrapper;
        this.palette = palette;
        // Taken once from the level's random state and evaluated from pool threads through
        // single-point contexts.
        this.density = level.getChunkSource().randomState().router().finalDensity();
        this.minY = level.getMinBuildHeight();
        this.height = level.getHeight();
        // Full sky light of 15 in dimensions with a sky, 0 otherwise; only air and top segments
        // receive it.
        this.skyLight = level.dimensionType().hasSkyLight() ? 15 : 0;
    }

    @Override
    public byte getSmallestDataDetailLevel() {
        // Level n makes one data column span 2^n blocks in fill, so level 0 is one block per
        // column.
        return 0;
    }

    @Override
    public byte getLargestDataDetailLevel() {
        // At level 12 one data column spans 4096 blocks.
        return 12;
    }

    @Override
    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_DATA_SOURCES;
    }

    @Override
    public boolean runApiValidation() {
        return false;
    }

    @Override
    public void preGeneratorTaskStart() {
    }

    @Override
    public void close() {
    }

    @Override
    public CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int lodPosX, int lodPosZ,
                                               byte detailLevel, IDhApiFullDataSource pooledFullDataSource,
                                               EDhApiDistantGeneratorMode generatorMode,
                                               ExecutorService worldGeneratorThreadPool,
                                               Consumer<IDhApiFullDataSource> resultConsumer) {
        // The pooled source is filled in place and the same object is handed to the consumer. If
        // fill throws, the future completes exceptionally and the consumer is never called.
        // lodPosX, lodPosZ and generatorMode are not used.
        return CompletableFuture.runAsync(() -> {
            fill(chunkPosMinX, chunkPosMinZ, detailLevel, pooledFullDataSource);
            resultConsumer.accept(pooledFullDataSource);
        }, worldGeneratorThreadPool);
    }

    private void fill(int chunkPosMinX, int chunkPosMinZ, byte detailLevel, IDhApiFullDataSource out) {
        Wrappers w = wrappers();
        int width = out.getWidthInDataColumns();
        int cellBlocks = 1 << detailLevel; // taille d'une colonne LOD en blocs
        // Coarser detail samples less often vertically: detail 0 gives 4 blocks, 1 gives 8, and 2
        // or above gives 16, since 4 << 2 already reaches the cap.
        int step = Math.min(16, 4 << Math.min(detailLevel, 2)); // pas vertical d'échantillonnage de la densité

        LodColumns.Density d = (x, y, z) ->
                density.compute(new DensityFunction.SinglePointContext(x, y, z));

        List<DhApiTerrainDataPoint> points = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                // Centre of the cell in block coordinates: chunk X 2, x 3 and detail 2 give 32 +
                // 12 + 2 = 46. At detail 0 the half cell is 0, so the column's own block is
                // sampled.
                int bx = chunkPosMinX * 16 + x * cellBlocks + cellBlocks / 2;
                int bz = chunkPosMinZ * 16 + z * cellBlocks + cellBlocks / 2;
                // One list is reused for every column and emptied before each.
                points.clear();

                for (LodColumns.Segment s : LodColumns.column(d, bx, bz, minY, height, step,
                        palette.subDepth(), palette.emptyAtOrBelow())) {
                    // Any kind other than TOP, SUB or STONE falls back to air.
                    IDhApiBlockStateWrapper block = switch (s.kind()) {
                        case LodColumns.TOP -> w.top();
                        case LodColumns.SUB -> w.sub();
                        case LodColumns.STONE -> w.stone();
                        default -> w.air();
                    };
                    // lumière du ciel seulement pour le vide et la couche de surface
                    int sky = (s.kind() == LodColumns.AIR || s.kind() == LodColumns.TOP)
                            ? skyLight : 0;
                    // Detail level 0 and block light 0. Segment heights come straight from
                    // LodColumns, with one biome for the whole column.
                    points.add(DhApiTerrainDataPoint.create(
                            (byte) 0, 0, sky, s.bottom(), s.top(), block, w.biome()));
                }

                out.setApiDataPointColumn(x, z, EDhApiWorldGenerationStep.LIGHT, points);
            }
        }
    }

    private Wrappers wrappers() {
        // Fast path once built. Two threads arriving together may each build a set; each returns
        // its own, and the last write stays in the field.
        Wrappers w = wrappers;
        if (w != null) return w;
        // The factory is read on the first fill, not in the constructor.
        IDhApiWrapperFactory f = DhApi.Delayed.wrapperFactory;
        try {
            w = new Wrappers(
                    f.getAirBlockStateWrapper(),
                    f.getDefaultBlockStateWrapper(palette.top(), levelWrapper),
                    f.getDefaultBlockStateWrapper(palette.sub(), levelWrapper),
                    f.getDefaultBlockStateWrapper(palette.stone(), levelWrapper),
                    f.getBiomeWrapper(palette.biome(), levelWrapper));
        } catch (IOException e) {
            // Nothing is cached on failure, so every later fill retries the lookup and throws
            // again while a name stays unknown.
            throw new IllegalStateException("Dratalio : blocs LOD introuvables pour " + level.dimension().location(), e);
        }
        wrappers = w;
        Dratalio.LOGGER.debug("Dratalio : generateur LOD Distant Horizons pret pour {}", level.dimension().location());
        return w;
    }
}
