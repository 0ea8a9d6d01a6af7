// Stand-in for net.minecraft.core.RegistryAccess (Minecraft 1.21.1): the registries a server or level
// sees: the data-driven ones it was built with (damage types ...), then every built-in registry.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /**
     * The server's registries: damage types (the vanilla ones of DamageTypes, then every
     * data/<ns>/damage_type/*.json), biomes (one per data/<ns>/worldgen/biome/*.json), configured and
     * placed features (data/<ns>/worldgen/configured_feature|placed_feature/*.json), over the
     * built-in ones; the tags of all of them are (re)loaded from data/<ns>/tags on the classpath.
     */
    static Frozen load() {
        ResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA);
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes::register);
        damageTypes.loadData(data, DamageType.CODEC);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        String biomeDir = Registries.elementsDirPath(Registries.BIOME);
        for (ResourceLocation file : data.listResources(biomeDir, id -> id.getPath().endsWith(".json")).keySet()) {
            String path = file.getPath().substring(biomeDir.length() + 1, file.getPath().length() - ".json".length());
            // Each biome is a bare new Biome(); its json content is never read.
            biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path)), new Biome());
        }
        MappedRegistry<ConfiguredFeature<?, ?>> configured = new MappedRegistry<>(Registries.CONFIGURED_FEATURE)
                .loadData(data, ConfiguredFeature.DIRECT_CODEC);
        MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.PLACED_FEATURE)
                .loadData(data, PlacedFeature.codec(configured));
        for (Registry<?> r : BuiltInRegistries.REGISTRY) ((MappedRegistry<?>) r).loadTags(data);
        damageTypes.loadTags(data);
        biomes.loadTags(data);
        return new ImmutableRegistryAccess(List.of(damageTypes, biomes, configured, placed));
    }

    /** A RegistryAccess whose registries no longer change (the server's). */
    interface Frozen extends RegistryAccess {
    }

    /** A RegistryAccess over the given registries, backed by the built-in ones. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key().location(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key.location());
            // Falls back to the built-in registries; vanilla's ImmutableRegistryAccess looks only
            // in its own map.
            if (r == null) r = BuiltInRegistries.REGISTRY.get(key.location());
            return Optional.ofNullable((Registry<E>) r);
        }
    }
}
