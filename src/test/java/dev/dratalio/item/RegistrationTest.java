/*
 * Checks the mod's registrations against a running game. The first test builds each of the mod's
 * creative tabs, gathers their items, and requires every mod item to appear in one. It also checks
 * that each mod sound's location equals its id and that there are 22 of them. The second test
 * checks that legacy block, item, entity and armor-material ids resolve to the current entries. It
 * also checks that codex facts and saved printer blueprints are renamed on load. The third places
 * plants through the player's use action, and they must need sturdy ground below them.
 */
package dev.dratalio.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.MatterPrinterBlockEntity;
import dev.dratalio.codex.CodexData;
import dev.dratalio.example.Example;
import dev.dratalio.fauna.Fauna;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The creative tabs hold every item, the sounds are registered under their names, old ids still resolve. */
class RegistrationTest {
    @Test
    void tabsHoldEveryItemAndSoundsBearTheirIds() {
        Example game = new Example("Registrar", true);
        Set<ResourceLocation> placed = new HashSet<>();
        List<String> tabs = BuiltInRegistries.CREATIVE_MODE_TAB.keySet().stream()
            .filter(id -> id.getNamespace().equals(Dratalio.MODID)).map(ResourceLocation::getPath).toList();
        // Comparing lists fixes both which tab ids the mod registers and the order the registry
        // key set yields them in.
        assertEquals(List.of("terrain", "materials", "suits", "tools", "ships", "ancients", "fauna"), tabs);
        for (String name : tabs) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(Dratalio.id(name));
            assertEquals("itemGroup.dratalio." + name, ((TranslatableContents) tab.getDisplayName().getContents()).getKey());
            // A tab's display items are only filled once buildContents runs, so each tab is built
            // before its items are read.
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, game.server.registryAccess()));
            tab.getDisplayItems().forEach(s -> placed.add(BuiltInRegistries.ITEM.getKey(s.getItem())));
        }
        // Only ids in the mod's namespace are checked, and each must appear in at least one tab.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getNamespace().equals(Dratalio.MODID)) assertTrue(placed.contains(id), id + " is in no tab");
        }

        long sounds = BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals(Dratalio.MODID))
            .peek(id -> assertEquals(id, BuiltInRegistries.SOUND_EVENT.get(id).getLocation())).count();
        assertEquals(22, sounds);
    }

    @Test
    void legacyIdsResolveToTheirNewNames() {
        Example game = new Example("Archivist", true);
        // Each old id must return the very same registered object as its new name, not an equal
        // copy.
        assertSame(BuiltInRegistries.BLOCK.get(Dratalio.id("cendril")), BuiltInRegistries.BLOCK.get(Dratalio.id("regolith")));
        assertSame(BuiltInRegistries.ITEM.get(Dratalio.id("feramium_ingot")), BuiltInRegistries.ITEM.get(Dratalio.id("titanium_ingot")));
        assertSame(BuiltInRegistries.ITEM.get(Dratalio.id("veceri_spawn_egg")),
            BuiltInRegistries.ITEM.get(Dratalio.id("magmapod_spawn_egg")));
        assertSame(Fauna.STRISANTINE.get(), BuiltInRegistries.ENTITY_TYPE.get(Dratalio.id("crystal_crawler")));
        assertSame(DratalioItems.DENSUS_SUIT_MATERIAL.get(),
            BuiltInRegistries.ARMOR_MATERIAL.get(Dratalio.id("gravitium_suit")));

        // Parsing runs renamed ids through the codec: the item and mob facts change, the planet
        // fact stays, and their order is kept.
        CodexData data = CodexData.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
            "{\"facts\":[\"item:dratalio:aurorite_shard\",\"mob:grazer\",\"planet:terra\"]}")).getOrThrow();
        assertEquals(List.of("item:dratalio:arceniel_shard", "mob:marchapod", "planet:terra"), List.copyOf(data.facts()));

        BlockPos pos = new BlockPos(0, 70, 0);
        game.server.overworld().setBlock(pos, DratalioBlocks.MATTER_PRINTER.get().defaultBlockState(), 3);
        MatterPrinterBlockEntity printer = (MatterPrinterBlockEntity) game.server.overworld().getBlockEntity(pos);
        // A tag holding only an old blueprint id must load as the renamed blueprint.
        CompoundTag saved = new CompoundTag();
        saved.putString("blueprint", "recycle_aurorite_pickaxe");
        printer.loadWithComponents(saved, game.server.registryAccess());
        assertEquals("recycle_arceniel_pickaxe", printer.blueprint().id());
    }

    @Test
    void plantsStandOnlyOnSturdyGroundAndBreakWithIt() {
        Example game = new Example("Gardener", true);
        ServerLevel level = game.server.overworld();
        BlockPos ground = new BlockPos(0, 70, 0), plant = ground.above();
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        place(game, DratalioBlocks.GLOWSHROOM.get(), ground, Direction.UP);
        assertTrue(level.getBlockState(plant).is(DratalioBlocks.GLOWSHROOM.get()));
        // A plant's outline must be lower than a full block.
        assertTrue(level.getBlockState(plant).getShape(level, plant).bounds().maxY < 1, "a plant's outline");
        level.setBlock(ground, Blocks.AIR.defaultBlockState(), 3);
        // Removing the stone under the plant must break the plant at once.
        assertTrue(level.getBlockState(plant).isAir(), "its ground gone, it breaks");

        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        // Clicking the east side targets the block beside the stone, where no ground is set up
        // below, so no plant may appear there.
        place(game, DratalioBlocks.SPORECAP.get(), ground, Direction.EAST);
        assertTrue(level.getBlockState(ground.relative(Direction.EAST)).isAir(), "no plant in mid-air");
    }

    /**
     * Places the block as a player would, by using its item stack against the given face of the
     * given block.
     */
    private static void place(Example game, Block plant, BlockPos against, Direction face) {
        game.player.gameMode.useItemOn(game.player, game.server.overworld(), new ItemStack(plant), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(against), face, against, false));
    }
}
