// Stand-in for com.seibel.distanthorizons.api.DhApi (Distant Horizons API): the API entry point. Here
// the API version is the run's system property dratalio.dh.api ("major.minor", 7.0 by default); it keeps the
// event handlers bound (a run fires them with events.fireAllEvents) and the world
// generators registered per level (a run asks one for a LOD into a FullDataSource). Nothing renders:
// there is no LOD depth texture.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGeneratorOverrideRegister;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DhApi {
    private DhApi() {}

    public static int getApiMajorVersion() { return apiVersion(0); }

    public static int getApiMinorVersion() { return apiVersion(1); }

    private static int apiVersion(int part) {
        // The version comes from a system property rather than being fixed as in DH's API. For
        // example, "7" gives a minor version of 0 because that part is missing, and a part that is
        // not a number throws NumberFormatException.
        String[] parts = System.getProperty("dratalio.dh.api", "7.0").split("\\.");
        return part < parts.length ? Integer.parseInt(parts[part]) : 0;
    }

    /**
     * This returns a fixed string, while DH reports the version of the loaded mod.
     */
    public static String getModVersion() { return "3.1.0"; }

    public static final IDhApiEventInjector events = new IDhApiEventInjector() {
        private final Map<Class<?>, List<IDhApiEvent<?>>> handlers = new LinkedHashMap<>();

        @Override
        public synchronized <T, E extends IDhApiEvent<T>> void bind(Class<E> eventType, E handler) {
            handlers.computeIfAbsent(eventType, k -> new ArrayList<>()).add(handler);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> boolean fireAllEvents(Class<? extends IDhApiEvent<T>> eventType, T value) {
            List<IDhApiEvent<?>> bound;
            synchronized (this) {
                bound = new ArrayList<>(handlers.getOrDefault(eventType, List.of()));
            }
            DhApiCancelableEventParam<T> param = new DhApiCancelableEventParam<>(value);
            for (IDhApiEvent<?> handler : bound) ((IDhApiEvent<T>) handler).fireEvent(param);
            return param.isEventCanceled();
        }
    };

    public static final IDhApiWorldGeneratorOverrideRegister worldGenOverrides = new IDhApiWorldGeneratorOverrideRegister() {
        private final Map<Object, IDhApiWorldGenerator> generators = new IdentityHashMap<>();

        @Override
        public synchronized DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper levelWrapper, IDhApiWorldGenerator worldGenerator) {
            Object level = levelWrapper.getWrappedMcObject();
            if (generators.containsKey(level)) return DhApiResult.createFail("A world generator is already registered for this level.");
            generators.put(level, worldGenerator);
            return DhApiResult.createSuccess();
        }

        @Override
        public synchronized IDhApiWorldGenerator get(IDhApiLevelWrapper levelWrapper) {
            return generators.get(levelWrapper.getWrappedMcObject());
        }
    };

    /** What DH only offers once it has started. */
    public static final class Delayed {
        private Delayed() {}

        public static IDhApiRenderProxy renderProxy = new IDhApiRenderProxy() {
            public DhApiResult<Integer> getDhDepthTextureGlId() {
                return DhApiResult.createFail("No LOD has been rendered.");
            }

            public EDhApiDepthRange getDepthRange() { return EDhApiDepthRange.NEGATIVE_ONE_TO_ONE; }
        };

        public static IDhApiWrapperFactory wrapperFactory = new IDhApiWrapperFactory() {
            public IDhApiBlockStateWrapper getAirBlockStateWrapper() {
                return new BlockStateWrapper("minecraft:air", Blocks.AIR.defaultBlockState());
            }

            public IDhApiBlockStateWrapper getDefaultBlockStateWrapper(String id, IDhApiLevelWrapper level) throws IOException {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)) throw new IOException("No block with the id " + id);
                return new BlockStateWrapper(rl.toString(), BuiltInRegistries.BLOCK.get(rl).defaultBlockState());
            }

            public IDhApiBiomeWrapper getBiomeWrapper(String id, IDhApiLevelWrapper level) throws IOException {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                if (rl == null) throw new IOException("Not a biome id: " + id);
                String serial = rl.toString();
                // Any id that parses is accepted and the level is ignored, so no biome registry is
                // checked, while DH looks the biome up for the level and throws when it does not
                // exist.
                return () -> serial;
            }
        };
    }

    private record BlockStateWrapper(String getSerialString, BlockState getWrappedMcObject) implements IDhApiBlockStateWrapper {
    }

    /** Stand-in: a level as DH wraps it, for a run to fire DhApiLevelLoadEvent with. */
    public record LevelWrapper(Object getWrappedMcObject, EDhApiLevelType getLevelType) implements IDhApiLevelWrapper {}

    /** Stand-in: a data source that keeps each column's data points and generation step. */
    public static final class FullDataSource implements IDhApiFullDataSource {
        private final int width;
        private final List<List<DhApiTerrainDataPoint>> columns = new ArrayList<>();
        private final EDhApiWorldGenerationStep[] steps;

        public FullDataSource(int width) {
            this.width = width;
            this.steps = new EDhApiWorldGenerationStep[width * width];
            for (int i = 0; i < width * width; i++) {
                columns.add(List.of());
                steps[i] = EDhApiWorldGenerationStep.EMPTY;
            }
        }

        @Override
        public int getWidthInDataColumns() { return width; }

        @Override
        public synchronized void setApiDataPointColumn(int x, int z, EDhApiWorldGenerationStep step, List<DhApiTerrainDataPoint> dataPoints) {
            if (x < 0 || z < 0 || x >= width || z >= width) throw new IndexOutOfBoundsException("Column " + x + ", " + z + " outside " + width);
            columns.set(x * width + z, List.copyOf(dataPoints));
            steps[x * width + z] = step;
        }

        public synchronized List<DhApiTerrainDataPoint> getColumn(int x, int z) { return columns.get(x * width + z); }

    }
}
