package dev.dratalio.item;

import net.minecraft.world.item.Item;

/** The jump navigator, a step on the way to the jump terminal. */
public class JumpNavigatorItem extends Item {

    /**
     * No behaviour of its own beyond the given properties.
     */
    public JumpNavigatorItem(Item.Properties properties) {
        super(properties);
    }
}
