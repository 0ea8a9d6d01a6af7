package dev.dratalio.item;

import net.minecraft.world.item.Item;

/** The key of obelisk N (1 to 9), handed out by that obelisk's altar. */
public class InterdimensionalKeyItem extends Item {

    private final int index;

    public InterdimensionalKeyItem(int index, Item.Properties properties) {
        super(properties);
        // Stored as given. The 1 to 9 range is not checked here.
        this.index = index;
    }

    /** The obelisk this key belongs to, 1 to 9. */
    public int index() {
        return index;
    }
}
