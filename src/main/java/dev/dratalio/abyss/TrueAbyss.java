/*
 * Declares the abyss dimension key and registers its blocks, block items, water fluid, bucket and
 * entity types through deferred registers bound to the mod id. Nothing reaches the game until
 * register() attaches every register to the mod event bus. The fluid pieces point at one another
 * only through holders, and these are resolved inside suppliers at registration time. The nested
 * Events class supplies attributes for the stalker and the four voyager types, and is() tests
 * whether a level belongs to this dimension.
 */
package dev.dratalio.abyss;

import dev.dratalio.Dratalio;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Le Veritable Abysse : sa dimension, ses blocs de chair, son eau, et ses entités (le familier
 * et les Voyageurs).
 */
public final class TrueAbyss {

    /**
     * Dimension key that is() compares against; AbyssWorld also passes it to the server to look up
     * the abyss level.
     */
    public static final ResourceKey<Level> LEVEL =
            ResourceKey.create(Registries.DIMENSION, Dratalio.id("true_abyss"));

    /**
     * These registers must stay above every block(...) call, because static fields initialise top
     * to bottom and block() would otherwise find them null.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("dratalio");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("dratalio");

    /** Sons de la chair. */
    public static final SoundType FLESH_SOUND = new SoundType(0.7F, 0.8F,
            SoundType.SLIME_BLOCK.getBreakSound(), SoundType.WOOL.getStepSound(),
            net.minecraft.sounds.SoundEvents.HONEY_BLOCK_PLACE,
            SoundType.WOOL.getHitSound(), net.minecraft.sounds.SoundEvents.SLIME_BLOCK_FALL);

    /** Chair noire. */
    public static final DeferredBlock<Block> BLACKENED_FLESH = block("blackened_flesh",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(0.7F)
                    .sound(FLESH_SOUND));

    /** Chair rouge. */
    public static final DeferredBlock<Block> NATURE_FLESH = block("nature_flesh",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(0.9F)
                    .sound(FLESH_SOUND));

    /**
     * Veined flesh shares nature flesh's red map colour and flesh sound, but is the hardest of the
     * three flesh blocks (1.2 against 0.9 and 0.7).
     */
    public static final DeferredBlock<Block> VEINED_FLESH = block("veined_flesh",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(1.2F)
                    .sound(FLESH_SOUND));

    /** Matière noire : très dure, ne se récolte qu'avec le bon outil. */
    public static final DeferredBlock<Block> DARK_MATTER = block("dark_matter",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(30.0F, 1200.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE));

    /**
     * Fluid types and fluids live in separate registries; ENTITIES, declared just below, must
     * likewise precede the STALKER and VOYAGERS initialisers that call into it.
     */
    private static final net.neoforged.neoforge.registries.DeferredRegister<FluidType>
            FLUID_TYPES = net.neoforged.neoforge.registries.DeferredRegister.create(
            net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.FLUID_TYPES, "dratalio");
    private static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.level.material.Fluid>
            FLUIDS = net.neoforged.neoforge.registries.DeferredRegister.create(Registries.FLUID, "dratalio");
    private static final net.neoforged.neoforge.registries.DeferredRegister<
            net.minecraft.world.entity.EntityType<?>>
            ENTITIES = net.neoforged.neoforge.registries.DeferredRegister.create(
            Registries.ENTITY_TYPE, "dratalio");

    /** L'eau de l'Abysse : on y nage, on s'y noie. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<FluidType, FluidType> WATER_TYPE =
            FLUID_TYPES.register("true_abyss_water", () -> new FluidType(
            FluidType.Properties.create()
                    .descriptionId("block.dratalio.true_abyss_water").canSwim(true).canDrown(true)
                    .density(1000).viscosity(1000)
                    .sound(net.neoforged.neoforge.common.SoundActions.BUCKET_FILL,
                            net.minecraft.sounds.SoundEvents.BUCKET_FILL)
                    .sound(net.neoforged.neoforge.common.SoundActions.BUCKET_EMPTY,
                            net.minecraft.sounds.SoundEvents.BUCKET_EMPTY)));

    /**
     * The source and flowing variants each get their own Properties from waterProperties(), so
     * each one knows the other, the shared type, the block and the bucket.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.material.Fluid,
            net.neoforged.neoforge.fluids.BaseFlowingFluid.Source> WATER = FLUIDS.register(
            "true_abyss_water", () -> new net.neoforged.neoforge.fluids.BaseFlowingFluid.Source(
            waterProperties()));

    /**
     * The flowing form is registered under its own id, which is distinct from the source's.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.material.Fluid,
            net.neoforged.neoforge.fluids.BaseFlowingFluid.Flowing> FLOWING_WATER = FLUIDS.register(
            "flowing_true_abyss_water", () -> new net.neoforged.neoforge.fluids.BaseFlowingFluid.Flowing(
            waterProperties()));

    /**
     * The liquid block wraps the source fluid and copies vanilla water's behaviour, changing only
     * the map colour to black.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.LiquidBlock>
            WATER_BLOCK = BLOCKS.register("true_abyss_water",
            () -> new net.minecraft.world.level.block.LiquidBlock(WATER.get(),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.WATER).mapColor(MapColor.COLOR_BLACK)));

    /**
     * The bucket does not stack and leaves an empty bucket as its crafting remainder.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.BucketItem>
            WATER_BUCKET = ITEMS.register("true_abyss_water_bucket",
            () -> new net.minecraft.world.item.BucketItem(WATER.get(),
                    new net.minecraft.world.item.Item.Properties().craftRemainder(
                            net.minecraft.world.item.Items.BUCKET).stacksTo(1)));

    /**
     * Called only from the WATER and FLOWING_WATER suppliers, which run at registration after
     * class initialisation, so WATER_BLOCK and WATER_BUCKET, declared further down, are already
     * assigned when read here.
     */
    private static net.neoforged.neoforge.fluids.BaseFlowingFluid.Properties waterProperties() {
        return new net.neoforged.neoforge.fluids.BaseFlowingFluid.Properties(WATER_TYPE, WATER, FLOWING_WATER)
                .block(WATER_BLOCK).bucket(WATER_BUCKET);
    }

    /** Le familier des creux (voir {@link StalkerEntity}). */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.entity.EntityType<?>,
            net.minecraft.world.entity.EntityType<StalkerEntity>> STALKER =
            ENTITIES.register("stalker", () -> net.minecraft.world.entity.EntityType.Builder
                    .of(StalkerEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.6F, 1.8F).clientTrackingRange(16).build("stalker"));

    /** Les quatre Voyageurs, un type d'entité chacun. */
    public static final java.util.List<net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.entity.EntityType<?>,
            net.minecraft.world.entity.EntityType<VoyagerEntity>>> VOYAGERS =
            java.util.List.of(voyager(0), voyager(1), voyager(2), voyager(3));

    /**
     * Builds one entity type per variant, for example variant 2 gives id "voyager_2". All of them
     * share the VoyagerEntity constructor and are shorter than the stalker (1.1 against 1.8).
     */
    private static net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.entity.EntityType<?>,
            net.minecraft.world.entity.EntityType<VoyagerEntity>> voyager(int variant) {
        // The same id serves both as the registry name and as the argument to build().
        String id = "voyager_" + variant;
        return ENTITIES.register(id, () -> net.minecraft.world.entity.EntityType.Builder
                .of(VoyagerEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                .sized(0.6F, 1.1F).clientTrackingRange(16).build(id));
    }

    /**
     * Holds only static registrations; no instances.
     */
    private TrueAbyss() {}

    /**
     * Each call adds one block and a same-named block item, so every flesh and dark matter block
     * can be held in an inventory.
     */
    private static DeferredBlock<Block> block(String id, BlockBehaviour.Properties props) {
        DeferredBlock<Block> block = BLOCKS.registerSimpleBlock(id, props);
        ITEMS.registerSimpleBlockItem(id, block);
        return block;
    }

    /**
     * Must run once with the mod event bus while the mod is being constructed, before registration
     * events fire, or none of these entries exist.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(AbyssScene::registerPayloads);
    }

    /**
     * Subscribed on the MOD bus because attribute creation is a mod-bus event.
     */
    @net.neoforged.fml.common.EventBusSubscriber(modid = "dratalio", bus = net.neoforged.fml.common.EventBusSubscriber.Bus.MOD)
    public static final class Events {
        private Events() {}
        @net.neoforged.bus.api.SubscribeEvent
        public static void attributes(net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent event) {
            // Living entity types need an attribute set registered here before they can be
            // created; default mob attributes are used unchanged.
            event.put(STALKER.get(), net.minecraft.world.entity.Mob.createMobAttributes().build());
            // Covers all four voyager types, so each variant gets the same default attributes.
            for (var voyager : VOYAGERS) {
                event.put(voyager.get(), net.minecraft.world.entity.Mob.createMobAttributes().build());
            }
        }
    }

    /**
     * True only when the level's dimension key equals LEVEL. AbyssWorld.onClone relies on this to
     * keep the dream return position only for deaths inside the abyss.
     */
    public static boolean is(Level level) {
        return level.dimension().equals(LEVEL);
    }
}
