/*
 * The mod's entry point: the loader builds it with the mod event bus and container. It registers
 * the common and client config specs, then passes the same bus to each subsystem's register method
 * so they can attach to it. It then sets up the Distant Horizons and Iris hooks and logs how many
 * star systems and planets are defined.
 */
package dev.dratalio;

import com.mojang.logging.LogUtils;

import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.codex.Codex;
import dev.dratalio.compat.DistantHorizons;
import dev.dratalio.compat.Iris;
import dev.dratalio.fauna.Fauna;
import dev.dratalio.gameplay.WakeUp;
import dev.dratalio.item.Grapple;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.item.DratalioTabs;
import dev.dratalio.jump.JumpNetwork;
import dev.dratalio.space.EndCycleClock;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StellarBases;
import dev.dratalio.worldgen.DratalioWorldgen;
import dev.dratalio.worldgen.feature.DratalioFeatures;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Dratalio : point d'entree du mod, enregistre les configs et les registres.
 */
@Mod(Dratalio.MODID)
public class Dratalio
{
    public static final String MODID = "dratalio";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Dratalio(IEventBus modBus, ModContainer modContainer) {
        // Config commune.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // Config client.
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        // Each call only hands the mod bus to one subsystem.
        DratalioWorldgen.register(modBus);
        DratalioFeatures.register(modBus);
        DratalioBlocks.register(modBus);
        Fauna.register(modBus);
        DratalioItems.register(modBus);
        DratalioTabs.register(modBus);
        Grapple.register(modBus);
        Codex.register(modBus);
        JumpNetwork.register(modBus);
        WakeUp.register(modBus);
        StellarBases.register(modBus);
        TrueAbyss.register(modBus);
        EndCycleClock.register(modBus);
        DratalioSounds.register(modBus);

        // Distant Horizons : on lui indique si l'on tourne cote client
        DistantHorizons.init(FMLEnvironment.dist.isClient());

        // Iris : client-only
        if (FMLEnvironment.dist.isClient()) {
            // The dist check above means a dedicated server never makes this call.
            Iris.init();
        }

        // Reading the two Planets collections also initialises that class here if nothing has
        // loaded it before.
        LOGGER.info("Dratalio charge : {} systemes, {} planetes",
            Planets.SYSTEMS.size(), Planets.PLANETS.size());
    }

    /** Identifiant dans le namespace du mod. */
    public static ResourceLocation id(String path) {
        // For example, id("ship.engine") gives dratalio:ship.engine; the path must use only
        // characters that ResourceLocation allows, or this call throws.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
