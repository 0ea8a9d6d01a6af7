// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.21.1): the integrated server. It builds
// the overworld plus one level per data/<ns>/dimension/<path>.json on the classpath (height range from its
// dimension_type, sea level from its noise settings, biome from its biome source), holds the registries,
// the players, the commands (posting RegisterCommandsEvent at start) and the recipes, and ticks. Started on a world
// folder, its levels read their saved data from it, and stopServer() writes it back; without one, nothing is written.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    /** minecraft:overworld: y -64 to 320, sky light, day cycle. */
    private static final DimensionType OVERWORLD_TYPE = new DimensionType(java.util.OptionalLong.empty(), true, false,
            -64, 384, BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0.0F);
    private static final int OVERWORLD_SEA_LEVEL = 63;
    private static final ResourceLocation PLAINS = ResourceLocation.withDefaultNamespace("plains");

    private final Path worldFolder;
    private final RegistryAccess.Frozen registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final RecipeManager recipeManager;
    /**
     * Always 0 here; Minecraft takes the seed from the world's generation settings.
     */
    private final long worldSeed = 0L;
    /**
     * Fixed at normal here; Minecraft reads it from the world data, and /difficulty changes it.
     */
    private final Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;

    /** A server on a world folder (null: kept in memory). */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        ServerLifecycleHooks.handleServerAboutToStart(this);
        registries = RegistryAccess.load();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, OVERWORLD_TYPE, OVERWORLD_SEA_LEVEL,
                ResourceKey.create(Registries.BIOME, PLAINS)));
        for (ResourceLocation id : dataFiles("dimension")) {
            // A datapack's overworld.json is ignored here; in Minecraft it replaces the
            // overworld's dimension.
            if (id.equals(Level.OVERWORLD.location())) continue;
            JsonObject dim = readData(id.getNamespace(), "dimension", id.getPath()).getAsJsonObject();
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            JsonObject generator = dim.has("generator") ? dim.getAsJsonObject("generator") : new JsonObject();
            levels.put(key, new ServerLevel(this, key, dimensionType(dim.get("type")), seaLevel(generator),
                    ResourceKey.create(Registries.BIOME, biome(generator))));
        }
        playerList = new PlayerList(this);
        recipeManager = new RecipeManager();
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** The world folder, or null for a server kept in memory. */
    public Path getWorldFolder() {
        return worldFolder;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    /** One server tick: ServerTickEvent.Pre, each level's tick (its players tick inside it), ServerTickEvent.Post. */
    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // No autosave here; Minecraft saves the world periodically while ticking.
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stops the server: each level writes its saved data to the world folder. */
    public void stopServer() {
        // Only saved data is written; Minecraft also saves chunks, entities and players.
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    // --- dimension files ---

    /** A dimension's type: a vanilla id, the id of a data/<ns>/dimension_type json, or the object itself. */
    private static DimensionType dimensionType(JsonElement type) {
        if (type.isJsonObject()) return DimensionType.fromJson(type.getAsJsonObject());
        ResourceLocation id = ResourceLocation.parse(type.getAsString());
        if (id.equals(Level.OVERWORLD.location()) && !exists(id.getNamespace(), "dimension_type", id.getPath())) {
            return OVERWORLD_TYPE;
        }
        return DimensionType.fromJson(readData(id.getNamespace(), "dimension_type", id.getPath()).getAsJsonObject());
    }

    /** The sea level of the generator's noise settings (inline or by id); the overworld's where it has none. */
    private static int seaLevel(JsonObject generator) {
        JsonElement settings = generator.get("settings");
        if (settings != null && settings.isJsonPrimitive()) {
            ResourceLocation id = ResourceLocation.parse(settings.getAsString());
            settings = !exists(id.getNamespace(), "worldgen/noise_settings", id.getPath()) ? null
                    : readData(id.getNamespace(), "worldgen/noise_settings", id.getPath());
        }
        if (settings != null && settings.isJsonObject() && settings.getAsJsonObject().has("sea_level")) {
            return settings.getAsJsonObject().get("sea_level").getAsInt();
        }
        return OVERWORLD_SEA_LEVEL;
    }

    /** The biome the generator's biome source names: the fixed one, or the first of its list; plains otherwise. */
    private static ResourceLocation biome(JsonObject generator) {
        JsonObject source = generator.has("biome_source") ? generator.getAsJsonObject("biome_source") : new JsonObject();
        if (source.has("biome")) return ResourceLocation.parse(source.get("biome").getAsString());
        // One biome for the whole level here, unlike Minecraft, where a multi-noise source varies
        // it by position.
        if (source.has("biomes") && source.get("biomes").isJsonArray() && !source.getAsJsonArray("biomes").isEmpty()) {
            JsonElement first = source.getAsJsonArray("biomes").get(0);
            return ResourceLocation.parse(first.isJsonObject() ? first.getAsJsonObject().get("biome").getAsString() : first.getAsString());
        }
        return PLAINS;
    }

    private static final ResourceManager DATA = new MultiPackResourceManager(PackType.SERVER_DATA);

    private static boolean exists(String namespace, String dir, String path) {
        return DATA.getResource(ResourceLocation.fromNamespaceAndPath(namespace, dir + "/" + path + ".json")).isPresent();
    }

    /** The json of data/<namespace>/<dir>/<path>.json on the classpath (shared with the other stand-ins that read data). */
    public static JsonElement readData(String namespace, String dir, String path) {
        try (Reader in = DATA.openAsReader(ResourceLocation.fromNamespaceAndPath(namespace, dir + "/" + path + ".json"))) {
            return JsonParser.parseReader(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The ids (ns:path) of every data/<ns>/<dir>/<path>.json on the classpath. */
    public static Set<ResourceLocation> dataFiles(String dir) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (ResourceLocation file : DATA.listResources(dir, id -> id.getPath().endsWith(".json")).keySet()) {
            out.add(ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring(dir.length() + 1, file.getPath().length() - ".json".length())));
        }
        return out;
    }
}
