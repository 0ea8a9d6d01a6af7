// Stand-in for net.neoforged.neoforge.client.event.RegisterColorHandlersEvent (NeoForge 21.1): item tints registered
// here go to the client's ItemColors.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    protected RegisterColorHandlersEvent() {}

    public static class Item extends RegisterColorHandlersEvent {
        /**
         * A private instance here; NeoForge's event hands its ItemColors out through
         * getItemColors().
         */
        private static final ItemColors ITEM_COLORS = new ItemColors();

        public Item() {}

        public void register(ItemColor color, ItemLike... items) {
            ITEM_COLORS.register(color, items);
        }
    }
}
