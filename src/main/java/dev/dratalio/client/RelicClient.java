package dev.dratalio.client;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client half of the relics — the obelisk-altar renderer and the locator's homing needle. */
@EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RelicClient {
    private RelicClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Item properties are registered inside enqueueWork so the registration runs on the main
        // thread rather than a parallel setup thread.
        event.enqueueWork(() -> ItemProperties.register(DratalioItems.OBELISK_LOCATOR.get(),
                Dratalio.id("angle"), new CompassItemPropertyFunction(RelicClient::target)));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(DratalioBlocks.OBELISK_ALTAR_ENTITY.get(), ObeliskAltarRenderer::new);
    }

    /**
     * The locator's needle: on a world with an obelisk it points at that obelisk; in a system's
     * space it points at the planet of the nearest obelisk still missing, if that planet is in
     * this system. Anywhere else there is no target.
     */
    private static GlobalPos target(ClientLevel level, ItemStack stack, Entity entity) {
        ResourceKey<Level> dim = level.dimension();
        ObeliskDef here = Planets.obeliskIn(dim);
        if (here != null) {
            // The needle uses the holder's own block Y, so it points level and only the obelisk's
            // X and Z steer it.
            return GlobalPos.of(dim, new BlockPos(here.x(), entity.getBlockY(), here.z()));
        }
        StarSystemDef system = Planets.systemBySpace(dim);
        if (system == null) {
            return null;
        }
        // With every obelisk already found, nearestMissing yields null and the needle has nothing
        // to aim at.
        ObeliskDef next = Obelisks.nearestMissing(CodexClient.facts(), dim);
        if (next == null) {
            return null;
        }
        PlanetDef planet = Obelisks.planet(next);
        // Only a planet in the system whose space this is can be aimed at; a missing obelisk
        // elsewhere gives no target.
        return planet.system() == system.index() ? GlobalPos.of(dim, BlockPos.containing(planet.spacePos())) : null;
    }
}
