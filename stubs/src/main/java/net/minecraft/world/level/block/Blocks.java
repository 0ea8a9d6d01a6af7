// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.21.1): the vanilla blocks the mod
// names, those the vanilla block items name, and stone and a bed for runs to build with, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of()
            .replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of()
            .mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY)
            .noLootTable().liquid()));
    /**
     * The real bed is also set to pushReaction DESTROY; here it stays NORMAL.
     */
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_RED).sound(SoundType.WOOD).strength(0.2F).noOcclusion()));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of()
            .strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    /**
     * A plain Block here, so both furnaces lack the facing, lit state and block entity the real
     * ones have.
     */
    public static final Block FURNACE = register("furnace", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block JUKEBOX = register("jukebox", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(2.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE).requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)));
    /**
     * A plain Block with the default stone sounds; real sand falls and uses sand sounds.
     */
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND).strength(0.5F)));
    public static final Block BEACON = register("beacon", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(3.0F).lightLevel(s -> 15).noOcclusion()));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
