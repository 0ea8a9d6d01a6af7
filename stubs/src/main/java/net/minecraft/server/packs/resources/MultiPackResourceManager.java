// Stand-in for net.minecraft.server.packs.resources.MultiPackResourceManager (Minecraft 1.21.1): the
// resources of one pack type (assets/ or data/) as found on the classpath: every classpath root
// (directory or jar) that has that directory is a pack, in classpath order.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader = MultiPackResourceManager.class.getClassLoader();

    /**
     * The game's manager is built from a given list of packs; this one takes only a pack type and
     * uses each classpath root that holds that directory as a pack.
     */
    public MultiPackResourceManager(PackType type) {
        this.type = type;
    }

    private String file(ResourceLocation location) {
        return type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        return Optional.ofNullable(loader.getResource(file(location))).map(Resource::new);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> top = new LinkedHashMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> top.put(id, stack.get(0)));
        return top;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(loader.getResources(type.getDirectory()))) {
                Path typeDir = pathOf(url);
                List<Path> namespaces;
                try (Stream<Path> s = Files.list(typeDir)) {
                    namespaces = s.filter(Files::isDirectory).toList();
                }
                for (Path nsDir : namespaces) {
                    String namespace = nsDir.getFileName().toString().replace("/", "");
                    Path dir = nsDir.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    List<Path> files;
                    try (Stream<Path> s = Files.walk(dir)) {
                        files = s.filter(Files::isRegularFile).sorted().toList();
                    }
                    for (Path f : files) {
                        String rel = nsDir.relativize(f).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, rel);
                        if (filter.test(id)) found.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(f.toUri().toURL()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** The path of a classpath directory URL, opening its jar as a file system when it is in one. */
    private static Path pathOf(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (!uri.getScheme().equals("jar")) return Path.of(uri);
            String s = uri.toString();
            URI jar = URI.create(s.substring(0, s.indexOf("!/")));
            try {
                return FileSystems.newFileSystem(jar, Map.of()).getPath(s.substring(s.indexOf("!/") + 1));
            } catch (FileSystemAlreadyExistsException e) {
                return FileSystems.getFileSystem(jar).getPath(s.substring(s.indexOf("!/") + 1));
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
