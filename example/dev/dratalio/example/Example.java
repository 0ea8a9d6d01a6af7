package dev.dratalio.example;

import dev.dratalio.Dratalio;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionTransitionScreenEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The start: does NeoForge's part for Dratalio on the stand-in host. Loads the mod once, starts the
 * integrated server with its levels and the game client, and logs one player in. Run with command
 * lines as arguments: they run as that player, the game ticks, and what the player was told is
 * printed.
 */
public final class Example {
    /**
     * Set before the mod is built, so load runs the construction and events at most once per JVM,
     * however many instances are made.
     */
    private static boolean loaded;

    public final MinecraftServer server;
    public final Minecraft client;
    public final ServerPlayer player;

    /** A fresh server and client with one player logged in; distinct names keep per-player state of the mod apart. */
    public Example(String name, boolean operator) {
        this(name, operator, null);
    }

    /** The same on a world folder: the server reads its saved data from it, and writes it back when stopped. */
    public Example(String name, boolean operator, Path world) {
        // The mod is loaded before the server exists, so its registration and setup events have
        // all run when the levels and player are made.
        load();
        server = new MinecraftServer(world);
        client = new Minecraft(server);
        player = new ServerPlayer(server, server.overworld(), name);
        // Made operator before joining, so the player already holds that status when placed in the
        // world.
        if (operator) {
            server.getPlayerList().op(player);
        }
        server.getPlayerList().placeNewPlayer(player);
    }

    /** Constructs the mod as NeoForge would, registers its subscribers, posts the registration and setup events. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Set first, so a load that fails part way is not run again; synchronized keeps two
        // threads from loading at once.
        loaded = true;
        IEventBus modBus = BusBuilder.builder().build();
        new Dratalio(modBus, new ModContainer(Dratalio.MODID, modBus));
        // Subscribers are registered before any event is posted, or they would miss registration
        // and setup; Bus.MOD goes to the mod bus, the rest to the game bus.
        for (Class<?> c : subscribers()) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        // One RegisterEvent per built-in registry, each keyed by that registry.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        // Posted only after registration, in this fixed order: common setup before client setup,
        // and both sides, since this host is also the client.
        Stream.of(new EntityAttributeCreationEvent(), new RegisterSpawnPlacementsEvent(), new RegisterPayloadHandlersEvent(),
                new FMLCommonSetupEvent(), new FMLClientSetupEvent(), new RegisterKeyMappingsEvent(),
                new EntityRenderersEvent.RegisterLayerDefinitions(), new EntityRenderersEvent.RegisterRenderers(),
                new RegisterShadersEvent(), new RegisterDimensionSpecialEffectsEvent(), new RegisterColorHandlersEvent.Item(),
                new RegisterClientExtensionsEvent(), new RegisterDimensionTransitionScreenEvent())
            .forEach(modBus::post);
    }

    /** The mod's classes that carry @EventBusSubscriber (both sides: this host is the client). */
    private static List<Class<?>> subscribers() {
        try {
            URI where = Dratalio.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            // A jar is opened as a zip file system and walked from its root; a class folder is
            // walked directly.
            Path root = where.getPath().endsWith(".jar")
                ? FileSystems.newFileSystem(Path.of(where), Map.of()).getPath("/") : Path.of(where);
            try (Stream<Path> files = Files.walk(root)) {
                // Names become slash-separated and relative to the root, so "dev/dratalio/X.class"
                // later turns into "dev.dratalio.X"; sorting gives the same registration order
                // every run.
                List<String> names = files.map(p -> root.relativize(p).toString().replace(root.getFileSystem().getSeparator(), "/"))
                    .filter(n -> n.endsWith(".class")).sorted().toList();
                ClassLoader loader = Example.class.getClassLoader();
                List<Class<?>> out = new java.util.ArrayList<>();
                for (String n : names) {
                    // False leaves the class uninitialised, so scanning runs no static
                    // initialisers.
                    Class<?> c = Class.forName(n.replace('/', '.').replace(".class", ""), false, loader);
                    if (c.isAnnotationPresent(EventBusSubscriber.class)) {
                        out.add(c);
                    }
                }
                return out;
            }
        } catch (Exception e) {
            // Any failure to find or read the classes stops loading.
            throw new IllegalStateException("Dratalio classes unreadable", e);
        }
    }

    /**
     * Server then client, once per tick; zero or a negative count does nothing.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            client.tick();
        }
    }

    public static void main(String[] args) {
        Example game = new Example("Dev", true);
        for (String line : args) {
            // Each argument is one whole command line, run as the player.
            game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), line);
        }
        // Twenty ticks, one second of game time, let scheduled work finish before the messages are
        // read.
        game.tick(20);
        for (Component message : game.player.messages()) {
            System.out.println(message.getString());
        }
    }
}
