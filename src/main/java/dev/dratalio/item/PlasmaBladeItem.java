package dev.dratalio.item;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/** The plasma blade, a sword of the given tier. */
public class PlasmaBladeItem extends SwordItem {

    /**
     * Adds nothing to the sword. The tier and properties pass straight through.
     */
    public PlasmaBladeItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
