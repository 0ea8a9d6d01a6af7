// Stand-in for net.minecraft.core.MappedRegistry (Minecraft 1.21.1): the registry that keeps its entries
// in insertion order, by id, key, value and numeric id, with aliases and tags (sets of holders).
// loadData / loadTags fill it from the json files on the classpath (data/<ns>/<dir>/...).
package net.minecraft.core;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private final Map<TagKey<T>, Set<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Registers a value under a key; its holder resolves from now on. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // This stub has no frozen state, so register is accepted at any time, whereas the vanilla
        // registry throws once it is frozen; only a duplicate key or value is refused here.
        if (byLocation.containsKey(entryKey.location()))
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        if (byValue.containsKey(value))
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(this, entryKey);
        holder.bindValue(value);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        toId.put(value, byId.size());
        byId.add(holder);
        return holder;
    }

    private Holder.Reference<T> find(ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> holder = byLocation.get(id);
        for (int i = 0; holder == null && aliases.containsKey(id) && i < 16; i++) {
            id = aliases.get(id);
            holder = byLocation.get(id);
        }
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = find(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return find(id) != null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(find(entryKey.location()));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(find(id));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byId).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return holders().map(Holder::value).iterator();
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return List.copyOf(tags.getOrDefault(tag, Set.of()));
    }

    @Override
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        newTags.forEach((tag, holders) -> tags.put(tag, new LinkedHashSet<>(holders)));
    }

    boolean tagContains(TagKey<T> tag, Holder<T> holder) {
        Set<Holder<T>> set = tags.get(tag);
        return set != null && set.contains(holder);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        // The lookup returned does nothing in this stub, so it cannot get or list entries the way
        // the vanilla registry lookup does.
        return new HolderLookup.RegistryLookup<T>() {
        };
    }

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    /**
     * Registers every data/<ns>/<elements dir>/<path>.json of the resources as <ns>:<path>, decoded
     * with the codec (how a server fills its data-driven registries, e.g. damage types).
     */
    public MappedRegistry<T> loadData(ResourceManager resources, Codec<T> codec) {
        String dir = Registries.elementsDirPath(key);
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring(dir.length() + 1, file.getPath().length() - ".json".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
            T value = codec.parse(JsonOps.INSTANCE, readJson(resource)).getOrThrow();
            register(ResourceKey.create(key, id), value);
        });
        return this;
    }

    /**
     * Adds to this registry's tags every data/<ns>/tags/<registry>/<path>.json of the resources
     * ("values": ids, "#tag" references, {"id", "required"} entries; "replace" honoured); entries
     * that are not registered are left out.
     */
    public void loadTags(ResourceManager resources) {
        String dir = Registries.tagsDirPath(key);
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, List<Resource>> e : resources.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath().substring(dir.length() + 1, e.getKey().getPath().length() - ".json".length());
            List<String> values = raw.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), path), k -> new ArrayList<>());
            for (Resource resource : e.getValue()) {
                JsonObject json = readJson(resource).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                for (JsonElement v : json.getAsJsonArray("values"))
                    values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
            }
        }
        Map<TagKey<T>, List<Holder<T>>> resolved = new LinkedHashMap<>();
        for (ResourceLocation tag : raw.keySet()) {
            // Each tag starts from the holders it already has, so loading only adds: entries bound
            // earlier stay even when a file sets "replace", whereas vanilla rebuilds every tag
            // from the data alone.
            Set<Holder<T>> set = new LinkedHashSet<>(tags.getOrDefault(TagKey.create(key, tag), Set.of()));
            collect(tag, raw, set, new java.util.HashSet<>());
            resolved.put(TagKey.create(key, tag), new ArrayList<>(set));
        }
        bindTags(resolved);
    }

    private void collect(ResourceLocation tag, Map<ResourceLocation, List<String>> raw, Set<Holder<T>> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        out.addAll(tags.getOrDefault(TagKey.create(key, tag), Set.of()));
        for (String v : raw.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) {
                collect(ResourceLocation.parse(v.substring(1)), raw, out, seen);
            } else {
                // An entry or tag reference that does not resolve is skipped here even when its
                // "required" flag is true, whereas vanilla refuses to load a tag that has a
                // missing required entry.
                Holder.Reference<T> holder = find(ResourceLocation.parse(v));
                if (holder != null) out.add(holder);
            }
        }
    }

    private static JsonElement readJson(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
