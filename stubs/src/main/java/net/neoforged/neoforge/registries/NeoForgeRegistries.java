// Stand-in for net.neoforged.neoforge.registries.NeoForgeRegistries (NeoForge 21.1): NeoForge's own
// registries (created with the built-in ones, listed in BuiltInRegistries.REGISTRY) and their keys.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeRegistries {
    /**
     * Each field is looked up in BuiltInRegistries.REGISTRY once, at class initialization, and
     * stays null if absent then; NeoForge builds these registries in this class.
     */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = lookup(Keys.ATTACHMENT_TYPES);
    public static final Registry<FluidType> FLUID_TYPES = lookup(Keys.FLUID_TYPES);

    private NeoForgeRegistries() {}

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> lookup(ResourceKey<Registry<T>> key) {
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");

        private Keys() {}

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
