// Stand-in for net.neoforged.fml.ModList (NeoForge 21.1): the loaded mods. They are "minecraft"
// (1.21.1), "neoforge" (21.1), every mod declared by a META-INF/neoforge.mods.toml on the classpath
// (its version, its classpath root as mod file), and the comma list of system property
// "dratalio.mods" (each "id" or "id@version").
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Only a modId line followed directly by a version line is read; NeoForge parses the whole
     * TOML, so an entry with other keys between the two, or with version first, is missed here.
     */
    private static final Pattern MOD_ENTRY = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"\\s*\\R\\s*version\\s*=\\s*\"([^\"]+)\"");
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new HashMap<>();
    private final Map<String, String> declaredVersions = new LinkedHashMap<>();
    private final Map<String, Path> declaredRoots = new HashMap<>();

    private ModList() {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources(MODS_TOML))) {
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher m = MOD_ENTRY.matcher(toml);
                while (m.find()) {
                    declaredVersions.put(m.group(1), m.group(2));
                    declaredRoots.put(m.group(1), rootOf(url));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read " + MODS_TOML, e);
        }
    }

    /** The classpath root (directory or jar) that holds the given META-INF/neoforge.mods.toml. */
    private static Path rootOf(URL toml) throws IOException, URISyntaxException {
        URI uri = toml.toURI();
        if (uri.getScheme().equals("jar")) {
            URI jar = URI.create(uri.toString().substring(0, uri.toString().indexOf("!/")));
            try {
                return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
            } catch (FileSystemAlreadyExistsException e) {
                return FileSystems.getFileSystem(jar).getPath("/");
            }
        }
        return Path.of(uri).getParent().getParent();
    }

    public static ModList get() {
        return INSTANCE;
    }

    private Map<String, String> loaded() {
        Map<String, String> mods = new LinkedHashMap<>();
        mods.put("minecraft", "1.21.1");
        mods.put("neoforge", "21.1");
        mods.putAll(declaredVersions);
        for (String entry : System.getProperty("dratalio.mods", "").split(",")) {
            if (entry.isBlank()) continue;
            String[] parts = entry.trim().split("@", 2);
            mods.put(parts[0], parts.length > 1 ? parts[1] : "0.0");
        }
        return mods;
    }

    public boolean isLoaded(String modId) {
        return loaded().containsKey(modId);
    }

    String versionOf(String modId) {
        return loaded().getOrDefault(modId, "0.0");
    }

    synchronized void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        if (!isLoaded(modId)) return Optional.empty();
        ModContainer container = containers.get(modId);
        // A mod that is loaded but has no container gets a new one with its own fresh bus, which
        // the ModContainer constructor stores in containers; NeoForge instead returns the
        // container made when the mod loaded.
        return Optional.of(container != null ? container : new ModContainer(modId, BusBuilder.builder().build()));
    }

    /** The file of a mod declared on the classpath; null for the others. */
    public IModFileInfo getModFileById(String modId) {
        Path root = declaredRoots.get(modId);
        if (root == null) return null;
        return () -> parts -> root.resolve(String.join("/", parts));
    }
}
