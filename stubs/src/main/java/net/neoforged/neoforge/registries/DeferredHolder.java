// Stand-in for net.neoforged.neoforge.registries.DeferredHolder (NeoForge 21.1): the holder of an entry
// that a DeferredRegister will register; it resolves by its key in the built-in registry once the
// value is registered (get() before that throws).
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @SuppressWarnings("unchecked")
    private Holder<R> bind() {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            // A registry missing from BuiltInRegistries.REGISTRY just leaves the holder unbound,
            // so value() reports an unbound value; NeoForge's DeferredHolder throws
            // IllegalStateException for a missing registry there.
            if (registry != null) holder = registry.getHolder(key).orElse(null);
        }
        return holder;
    }

    @Override
    public R value() {
        Holder<R> h = bind();
        if (h == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return h.value();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public boolean isBound() {
        return bind() != null;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return isBound() && holder.is(tag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Holder<?> h && h.unwrapKey().equals(unwrapKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
