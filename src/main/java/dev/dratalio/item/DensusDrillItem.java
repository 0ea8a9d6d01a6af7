package dev.dratalio.item;

import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tier;

/** The densus drill, printed from an arceniel pickaxe: it mines what a pickaxe mines, at its tier. */
public class DensusDrillItem extends PickaxeItem {

    /**
     * The tier sets mining speed, durability, attack bonus, and which blocks drop nothing.
     */
    public DensusDrillItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
