// Stand-in for net.neoforged.neoforge.common.Tags (NeoForge 21.1): the common ("c") tags the mod names;
// their content comes from data/c/tags json on the classpath or from code.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        public static final TagKey<Block> GLASS_PANES = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "glass_panes"));

        private Blocks() {}
    }
}
