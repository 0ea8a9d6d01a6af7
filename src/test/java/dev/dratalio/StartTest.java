/*
 * Boots the mod in a fresh Example and checks that startup populated every registry it touches,
 * registered the terminal block with an item and its density function type, loaded the galaxy
 * tables, and created its dimensions on the server.
 */
package dev.dratalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.example.Example;
import dev.dratalio.space.Planets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** The host constructs Dratalio; its registries are filled, the galaxy loaded and its levels there. */
class StartTest {
    @Test
    void loadsTheModWithItsRegistriesGalaxyAndLevels() {
        Example game = new Example("Start", true);

        // Each registry listed here must hold at least one id in the mod's namespace; the message
        // is built lazily and names the registry that came up empty.
        for (Registry<?> registry : new Registry<?>[] {BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.FLUID, BuiltInRegistries.FEATURE,
                BuiltInRegistries.DENSITY_FUNCTION_TYPE, BuiltInRegistries.SOUND_EVENT,
                BuiltInRegistries.CREATIVE_MODE_TAB, NeoForgeRegistries.ATTACHMENT_TYPES}) {
            assertTrue(registry.keySet().stream().anyMatch(id -> id.getNamespace().equals(Dratalio.MODID)),
                () -> registry.key() + " holds nothing of Dratalio");
        }
        // Expects the block to have an item form, so the terminal can be carried and placed.
        assertNotNull(BuiltInRegistries.BLOCK.get(Dratalio.id("jump_terminal")).asItem());
        assertTrue(BuiltInRegistries.DENSITY_FUNCTION_TYPE.containsKey(Dratalio.id("planet_clearance")));

        // These counts are fixed expectations: adding or removing a system or planet means
        // updating 4 and 9 here.
        assertEquals(4, Planets.SYSTEMS.size());
        assertEquals(9, Planets.PLANETS.size());
        // Each of these dimension keys must resolve to a level the server has loaded; the
        // dimension name doubles as the failure message.
        for (String dim : new String[] {"space_helios", "terra", "true_abyss"}) {
            assertNotNull(game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim))), dim);
        }
    }
}
