// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft 1.21.1): resources by
// location, and listed by directory (every copy, top one first, in listResourceStacks).
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** The resources under <type>/<ns>/<path>/ (any depth) whose location passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);
}
