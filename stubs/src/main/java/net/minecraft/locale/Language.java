// Stand-in for net.minecraft.locale.Language (Minecraft 1.21.1): the en_us translations, read from
// every assets/<namespace>/lang/en_us.json the class loader sees (directories and jars).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Language {
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        // Loads the table once, on the first call, and keeps it for good; the game instead
        // replaces its instance through inject whenever the client reloads a language.
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return entries.getOrDefault(key, defaultValue);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    File[] namespaces = new File(root.toURI()).listFiles();
                    if (namespaces == null) continue;
                    for (File ns : namespaces) {
                        Path lang = ns.toPath().resolve("lang/en_us.json");
                        if (Files.isRegularFile(lang)) {
                            try (Reader r = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) { read(r, out); }
                        }
                    }
                } else if (root.openConnection() instanceof JarURLConnection connection) {
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (!e.getName().matches("assets/[^/]+/lang/en_us\\.json")) continue;
                            try (InputStream in = jar.getInputStream(e)) {
                                read(new InputStreamReader(in, StandardCharsets.UTF_8), out);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the translations", e);
        }
        return out;
    }

    private static void read(Reader reader, Map<String, String> out) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        // Each value is stored exactly as written, whereas the game rewrites %d and %f style
        // placeholders to %s when it loads a language file.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
    }
}
