// Stand-in for net.minecraft.world.item.Items (Minecraft 1.21.1): the vanilla items the mod names (as
// constants or by id), registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    /**
     * Real air is a block item for the air block; here it is a plain item with no block.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item BARRIER = block(Blocks.BARRIER);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item BLAST_FURNACE = block(Blocks.BLAST_FURNACE);
    public static final Item JUKEBOX = block(Blocks.JUKEBOX);
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK);
    /**
     * The real beacon item has rare rarity, which these default properties leave out.
     */
    public static final Item BEACON = block(Blocks.BEACON);
    public static final Item RED_BED = register("red_bed", new BlockItem(Blocks.RED_BED, new Item.Properties().stacksTo(1)));
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item BOOK = item("book");
    public static final Item STRING = item("string");
    public static final Item REDSTONE = item("redstone");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item GLOW_INK_SAC = item("glow_ink_sac");
    public static final Item NETHER_STAR = item("nether_star");
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket",
            new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));

    private Items() {
    }

    private static Item item(String name) {
        return register(name, new Item(new Item.Properties()));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
