/*
 * Declares the mod's blocks, a same-named block item for each, and the block entity types of the
 * machine and altar blocks, all queued on three deferred registers under the "dratalio" namespace.
 * Static fields and static blocks run in textual order when the class loads, and each one adds an
 * entry to a register and, for items, to TAB_ITEMS. Nothing is constructed yet: the registers
 * build the objects only after register attaches them to the mod event bus and the registry events
 * fire, so get() on a holder works only from then on.
 */
package dev.dratalio.block;

import dev.dratalio.Renames;
import dev.dratalio.Dratalio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every block in Dratalio, registered through a single {@link DeferredRegister}.
 */
public final class DratalioBlocks {

    /**
     * Block factories and properties queued here run only when the block registry event fires, not
     * when the field initializers execute.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("dratalio");
    /**
     * Every block item shares its block's name, so a name used twice here would clash in the item
     * registry as well as the block registry.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("dratalio");
    /**
     * Entries here are suppliers that call get() on block holders, which is valid because block
     * entity types are built after the block registry has been filled.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "dratalio");

    /** Block items registered by this class, in registration order. */
    private static final List<DeferredItem<?>> TAB_ITEMS = new ArrayList<>();

    /**
     * Holds only static registrations and is never instantiated.
     */
    private DratalioBlocks() {}

    /**
     * This is the first field that calls a helper, and the helpers write to TAB_ITEMS, so
     * TAB_ITEMS must stay declared above it or class loading fails with a null list.
     */
    public static final DeferredBlock<AsteroidMaterialBlock> ASTEROID_ROCK = asteroid("asteroid_rock",
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_GRAY)
                    .strength(2.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.TUFF));
    /**
     * The single-argument strength sets hardness and blast resistance to the same value, here 0.6
     * for both.
     */
    public static final DeferredBlock<AsteroidMaterialBlock> CENDRIL = asteroid("cendril",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(0.6F).sound(SoundType.SAND));

    public static final DeferredBlock<Block> ASTEROID_METAL_ORE = block("asteroid_metal_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_GRAY).strength(4.0F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.TUFF));
    /**
     * A friction of 0.98, against the usual 0.6, makes entities slide as they do on ice, and the
     * light level is a constant 4 in every state.
     */
    public static final DeferredBlock<Block> AMORPHOUS_ICE = block("amorphous_ice",
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE).strength(1.2F).friction(0.98F)
                    .lightLevel(s -> 4).sound(SoundType.GLASS));
    /**
     * Blocks built with a custom class through BLOCKS.registerBlock bypass the helpers, so their
     * items are added in a separate static block; leaving that out gives a block with no item and
     * no tab entry.
     */
    public static final DeferredBlock<WassoniteBlock> WASSONITE = BLOCKS.registerBlock("wassonite",
            WassoniteBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(1.5F).lightLevel(s -> 12).sound(SoundType.AMETHYST)
                    .requiresCorrectToolForDrops());
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("wassonite", WASSONITE)); }

    public static final DeferredBlock<Block> FERAMIUM_ORE = block("feramium_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F, 4.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * The xpOre helper wraps these in DropExperienceBlock with a 2 to 5 experience range, so only
     * the properties differ between ores.
     */
    public static final DeferredBlock<DropExperienceBlock> FRIMASE_ORE = xpOre("frimase_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE).strength(3.5F, 4.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 3).sound(SoundType.AMETHYST));
    public static final DeferredBlock<DropExperienceBlock> BRASILLE_ORE = xpOre("brasille_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).strength(3.5F, 4.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 7).sound(SoundType.NETHER_GOLD_ORE));
    public static final DeferredBlock<Block> NEUTRON_MATTER_ORE = block("neutron_matter_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(6.0F, 12.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.ANCIENT_DEBRIS));

    /**
     * RotatedPillarBlock adds an axis property, so the stalk is oriented along whichever axis it
     * is placed on.
     */
    public static final DeferredBlock<RotatedPillarBlock> VELUNE_STALK = BLOCKS.registerBlock("velune_stalk",
            RotatedPillarBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(2.0F).sound(SoundType.STEM));
    /**
     * With noOcclusion, neighbouring faces stay rendered behind the cap, and the two false
     * predicates stop it from suffocating entities or blocking their view.
     */
    public static final DeferredBlock<Block> VELUNE_CAP = block("velune_cap",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_MAGENTA).strength(1.0F)
                    .sound(SoundType.WART_BLOCK).noOcclusion().isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false));
    public static final DeferredBlock<Block> GLOW_BULB = block("glow_bulb",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(1.0F).lightLevel(s -> 14)
                    .sound(SoundType.SHROOMLIGHT));
    public static final DeferredBlock<Block> VELUNE_MOSS = block("velune_moss",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.6F).sound(SoundType.MOSS));
    /**
     * Configured like the exotic helper but with replaceable() added, so placing a block into its
     * space overwrites it; the items for the stalk and sprouts are added only after this, which
     * puts them after velune_cap, glow_bulb and velune_moss in TAB_ITEMS.
     */
    public static final DeferredBlock<ExoticPlantBlock> VELUNE_SPROUTS = BLOCKS.registerBlock("velune_sprouts",
            ExoticPlantBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .noCollission().instabreak().lightLevel(s -> 5).sound(SoundType.NETHER_SPROUTS)
                    .offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY).replaceable());
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("velune_stalk", VELUNE_STALK)); TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("velune_sprouts", VELUNE_SPROUTS)); }

    public static final DeferredBlock<Block> PRISM_SAND = block("prism_sand",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.5F).sound(SoundType.SAND));
    public static final DeferredBlock<Block> EMBER_ROCK = block("ember_rock",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(2.0F, 6.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 6).sound(SoundType.TUFF));
    public static final DeferredBlock<Block> RIME_STONE = block("rime_stone",
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE).strength(1.5F, 6.0F)
                    .requiresCorrectToolForDrops().friction(0.9F).sound(SoundType.GLASS));

    public static final DeferredBlock<Block> SPORE_TURF = block("spore_turf",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.6F).sound(SoundType.MOSS));
    public static final DeferredBlock<Block> PEARL_SAND = block("pearl_sand",
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.5F).sound(SoundType.SAND));
    public static final DeferredBlock<Block> NACRE_CLUSTER = block("nacre_cluster",
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(1.5F).requiresCorrectToolForDrops()
                    .lightLevel(s -> 6).sound(SoundType.AMETHYST));

    public static final DeferredBlock<Block> QUASI_LAMP = block("quasi_lamp",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.8F).lightLevel(s -> 15)
                    .sound(SoundType.GLASS));
    /**
     * Its item is added after the three caps and fungal_gills, so in TAB_ITEMS it follows them
     * even though the block is declared first.
     */
    public static final DeferredBlock<RotatedPillarBlock> FUNGAL_STEM = BLOCKS.registerBlock("fungal_stem",
            RotatedPillarBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(2.0F)
                    .sound(SoundType.STEM));
    public static final DeferredBlock<Block> CRIMSON_CAP = block("crimson_cap",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(1.0F).sound(SoundType.WART_BLOCK));
    public static final DeferredBlock<Block> VIOLET_CAP = block("violet_cap",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.0F).sound(SoundType.WART_BLOCK));
    public static final DeferredBlock<Block> AMBER_CAP = block("amber_cap",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.0F).sound(SoundType.WART_BLOCK));
    public static final DeferredBlock<Block> FUNGAL_GILLS = block("fungal_gills",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_MAGENTA).strength(0.8F).lightLevel(s -> 7)
                    .sound(SoundType.WART_BLOCK));
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("fungal_stem", FUNGAL_STEM)); }

    /**
     * The integer is the fixed light level of every state, here 8 for glowshroom.
     */
    public static final DeferredBlock<ExoticPlantBlock> GLOWSHROOM = exotic("glowshroom", MapColor.COLOR_BLUE,
            8, SoundType.NETHER_SPROUTS);
    public static final DeferredBlock<ExoticPlantBlock> QUASI_CLUSTER = exotic("quasi_cluster", MapColor.COLOR_CYAN,
            11, SoundType.AMETHYST);
    public static final DeferredBlock<ExoticPlantBlock> EMBER_BLOOM = exotic("ember_bloom", MapColor.COLOR_ORANGE,
            9, SoundType.NETHER_SPROUTS);
    public static final DeferredBlock<ExoticPlantBlock> RIME_BLOSSOM = exotic("rime_blossom", MapColor.SNOW,
            7, SoundType.NETHER_SPROUTS);
    public static final DeferredBlock<ExoticPlantBlock> SPORECAP = exotic("sporecap", MapColor.COLOR_PURPLE,
            5, SoundType.NETHER_SPROUTS);

    /**
     * Uses the same 2 to 5 experience drop as the other xpOre blocks; only hardness, colour, sound
     * and light differ.
     */
    public static final DeferredBlock<DropExperienceBlock> ORICHALCUM_ORE = xpOre("orichalcum_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).strength(4.0F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.NETHER_GOLD_ORE));
    public static final DeferredBlock<DropExperienceBlock> CALMET_ORE = xpOre("calmet_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(4.0F, 6.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 5).sound(SoundType.AMETHYST));

    /**
     * Shared properties for the ancient blocks: unbreakable, no loot, and no mob spawns on top.
     */
    private static BlockBehaviour.Properties ancient(MapColor color, int light) {
        // A hardness of -1 makes the block unbreakable in survival, and a resistance of 3,600,000
        // keeps explosions from destroying it. noLootTable means it drops nothing, and the spawn
        // predicate returns false, so mobs cannot spawn on it. The light level is captured from
        // the parameter and applies to every state.
        return BlockBehaviour.Properties.of().mapColor(color).strength(-1.0F, 3_600_000.0F)
                .noLootTable().lightLevel(s -> light).sound(SoundType.DEEPSLATE_TILES)
                .isValidSpawn((s, l, p, e) -> false);
    }

    public static final DeferredBlock<Block> ANCIENT_STONE = block("ancient_stone",
            ancient(MapColor.QUARTZ, 0));
    public static final DeferredBlock<Block> ANCIENT_GLYPH = block("ancient_glyph",
            ancient(MapColor.SAND, 0));
    /**
     * The emissive predicate always returns true, so the block renders at full brightness in all
     * states, and its light level is set to 15.
     */
    public static final DeferredBlock<Block> ANCIENT_LIGHT = block("ancient_light",
            ancient(MapColor.SNOW, 15).emissiveRendering((s, l, p) -> true));
    /**
     * Built from the ancient properties, so it cannot be mined or exploded; noOcclusion is added
     * so it does not hide the faces of its neighbours.
     */
    public static final DeferredBlock<ObeliskAltarBlock> OBELISK_ALTAR = BLOCKS.registerBlock("obelisk_altar",
            ObeliskAltarBlock::new, ancient(MapColor.QUARTZ, 10).noOcclusion());
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("obelisk_altar", OBELISK_ALTAR)); }

    /**
     * The builder binds this type to the altar block alone, and build(null) supplies no data-fixer
     * type. The lambda defers OBELISK_ALTAR.get() until this registry runs; resolving it eagerly
     * in a field initializer would fail because the block does not exist yet.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ObeliskAltarBlockEntity>> OBELISK_ALTAR_ENTITY =
            BLOCK_ENTITIES.register("obelisk_altar", () -> BlockEntityType.Builder.of(
                    ObeliskAltarBlockEntity::new, OBELISK_ALTAR.get()).build(null));

    public static final DeferredBlock<JumpTerminalBlock> JUMP_TERMINAL = BLOCKS.registerBlock("jump_terminal",
            JumpTerminalBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F).requiresCorrectToolForDrops().lightLevel(s -> 7)
                    .sound(SoundType.METAL).noOcclusion());
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("jump_terminal", JUMP_TERMINAL)); }

    /**
     * Uses the same JumpTerminalBlock class as the jump terminal and differs only in hardness (3.0
     * instead of 3.5) and light (5 instead of 7). Because of that, both blocks must be listed in
     * the shared block entity type below.
     */
    public static final DeferredBlock<JumpTerminalBlock> SHUTTLE_TERMINAL = BLOCKS.registerBlock("shuttle_terminal",
            JumpTerminalBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.0F, 6.0F).requiresCorrectToolForDrops().lightLevel(s -> 5)
                    .sound(SoundType.METAL).noOcclusion());
    /**
     * Unlike the other block items, this one is kept in a public field as well as being added to
     * TAB_ITEMS.
     */
    public static final DeferredItem<BlockItem> SHUTTLE_TERMINAL_ITEM =
            ITEMS.registerSimpleBlockItem("shuttle_terminal", SHUTTLE_TERMINAL);
    static { TAB_ITEMS.add(SHUTTLE_TERMINAL_ITEM); }

    /** Shared by the jump terminal and the shuttle terminal. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JumpTerminalBlockEntity>> JUMP_TERMINAL_ENTITY =
            BLOCK_ENTITIES.register("jump_terminal", () -> BlockEntityType.Builder.of(
                    JumpTerminalBlockEntity::new, JUMP_TERMINAL.get(), SHUTTLE_TERMINAL.get()).build(null));

    /**
     * Registered directly rather than through xpOre because it needs a wider 3 to 7 experience
     * range; UniformInt bounds are inclusive, so each break yields one of five values.
     */
    public static final DeferredBlock<DropExperienceBlock> ARCENIEL_ORE = BLOCKS.registerBlock("arceniel_ore",
            p -> new DropExperienceBlock(UniformInt.of(3, 7), p), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN).strength(5.0F, 6.0F).requiresCorrectToolForDrops()
                    .lightLevel(s -> 7).sound(SoundType.AMETHYST));
    /**
     * Its item is not added until the static block below, which also adds arceniel_ore's item. As
     * a result densus_ore precedes arceniel_ore in TAB_ITEMS, although the block registrations run
     * the other way round.
     */
    public static final DeferredBlock<Block> DENSUS_ORE = block("densus_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(7.0F, 15.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 4).sound(SoundType.ANCIENT_DEBRIS));
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("arceniel_ore", ARCENIEL_ORE)); }

    public static final DeferredBlock<MatterPrinterBlock> MATTER_PRINTER = BLOCKS.registerBlock("matter_printer",
            MatterPrinterBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F).requiresCorrectToolForDrops().lightLevel(s -> 6)
                    .sound(SoundType.METAL).noOcclusion());
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("matter_printer", MATTER_PRINTER)); }

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterPrinterBlockEntity>> MATTER_PRINTER_ENTITY =
            BLOCK_ENTITIES.register("matter_printer", () -> BlockEntityType.Builder.of(
                    MatterPrinterBlockEntity::new, MATTER_PRINTER.get()).build(null));

    public static final DeferredBlock<Block> GRAVITIC_GENERATOR = block("gravitic_generator",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(3.5F, 6.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 10).sound(SoundType.METAL));

    /** Glows brighter while lit. */
    public static final DeferredBlock<StationFilterBlock> STATION_FILTER = BLOCKS.registerBlock("station_filter",
            StationFilterBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(3.5F, 6.0F).requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(StationFilterBlock.LIT) ? 10 : 2).sound(SoundType.METAL));
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("station_filter", STATION_FILTER)); }

    /**
     * The station filter's light lambda reads StationFilterBlock.LIT from each state, so that
     * property must exist on every state of the block, or the lookup throws. This type is bound
     * only to that block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StationFilterBlockEntity>> STATION_FILTER_ENTITY =
            BLOCK_ENTITIES.register("station_filter", () -> BlockEntityType.Builder.of(
                    StationFilterBlockEntity::new, STATION_FILTER.get()).build(null));

    public static final DeferredBlock<StellarJukeboxBlock> STELLAR_JUKEBOX = BLOCKS.registerBlock("stellar_jukebox",
            StellarJukeboxBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F).sound(SoundType.WOOD));
    static { TAB_ITEMS.add(ITEMS.registerSimpleBlockItem("stellar_jukebox", STELLAR_JUKEBOX)); }

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StellarJukeboxBlockEntity>> STELLAR_JUKEBOX_ENTITY =
            BLOCK_ENTITIES.register("stellar_jukebox", () -> BlockEntityType.Builder.of(
                    StellarJukeboxBlockEntity::new, STELLAR_JUKEBOX.get()).build(null));

    /**
     * Must be called once with the mod event bus during construction, before the registry events
     * fire; holders read before then are unresolved.
     */
    public static void register(IEventBus modBus) {
        // Apply the rename aliases before registration so old-ID blocks migrate in existing worlds.
        Renames.BLOCKS.forEach((from, to) -> BLOCKS.addAlias(Dratalio.id(from), Dratalio.id(to)));
        // Blocks are attached first; items and block entity types refer to them through holders,
        // and the registry event order fills blocks before either of those is built.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }

    // --- Helpers -------------------------------------------------------------------------------

    private static DeferredBlock<Block> block(String name, BlockBehaviour.Properties props) {
        // Uses the plain Block class, so these blocks have no behaviour beyond their properties.
        DeferredBlock<Block> b = BLOCKS.registerSimpleBlock(name, props);
        // Each helper records its item right after the block, which puts helper-made blocks into
        // TAB_ITEMS in declaration order.
        TAB_ITEMS.add(ITEMS.registerSimpleBlockItem(name, b));
        return b;
    }

    private static DeferredBlock<AsteroidMaterialBlock> asteroid(String name, BlockBehaviour.Properties props) {
        // Differs from block only in constructing AsteroidMaterialBlock, so any behaviour the
        // asteroid blocks share lives in that class.
        DeferredBlock<AsteroidMaterialBlock> b = BLOCKS.registerBlock(name, AsteroidMaterialBlock::new, props);
        TAB_ITEMS.add(ITEMS.registerSimpleBlockItem(name, b));
        return b;
    }

    private static DeferredBlock<ExoticPlantBlock> exotic(String name, MapColor color, int light, SoundType sound) {
        // Plants have no collision, break instantly, are jittered randomly in X and Z per
        // position, and are destroyed rather than moved when a piston pushes them. Colour, light
        // and sound are the only values that vary between callers.
        DeferredBlock<ExoticPlantBlock> b = BLOCKS.registerBlock(name, ExoticPlantBlock::new,
                BlockBehaviour.Properties.of().mapColor(color).noCollission().instabreak()
                        .lightLevel(s -> light).sound(sound)
                        .offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY));
        TAB_ITEMS.add(ITEMS.registerSimpleBlockItem(name, b));
        return b;
    }

    private static DeferredBlock<DropExperienceBlock> xpOre(String name, BlockBehaviour.Properties props) {
        // Each ore built here drops an inclusive uniform 2 to 5 experience, for example 3, when it
        // is mined in a way that yields drops.
        DeferredBlock<DropExperienceBlock> b = BLOCKS.registerBlock(name,
                p -> new DropExperienceBlock(UniformInt.of(2, 5), p), props);
        TAB_ITEMS.add(ITEMS.registerSimpleBlockItem(name, b));
        return b;
    }
}
