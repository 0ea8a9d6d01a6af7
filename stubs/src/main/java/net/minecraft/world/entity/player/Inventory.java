// Stand-in for net.minecraft.world.entity.player.Inventory (Minecraft 1.21.1): a player's 36 main
// slots (0-8 the hotbar, `selected` the held one), 4 armour slots and the off-hand slot, as one
// container of 41 slots in that order.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    /**
     * Vanilla counts changes here, while this does nothing.
     */
    public void setChanged() {
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the stack into the main slots: first onto matching stacks (the held one first), then into
     * empty slots. The given stack shrinks by what was taken; true when all of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Vanilla tries the off-hand stack next, before the main slots.
        if (stackInto(getSelected(), stack)) {
            return true;
        }
        for (ItemStack s : items) {
            if (stackInto(s, stack)) {
                return true;
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            // For a creative player, vanilla empties the stack and returns true instead.
            if (free < 0) {
                return false;
            }
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.copyWithCount(n));
            stack.shrink(n);
        }
        return true;
    }

    private static boolean stackInto(ItemStack into, ItemStack stack) {
        if (!into.isEmpty() && into.isStackable() && ItemStack.isSameItemSameComponents(into, stack)) {
            int n = Math.min(stack.getCount(), into.getMaxStackSize() - into.getCount());
            if (n > 0) {
                into.grow(n);
                stack.shrink(n);
            }
        }
        return stack.isEmpty();
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops every stack at the player's position and empties the slots. */
    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) {
                    player.drop(s, true, false);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /** Copies every slot and the selection of another inventory. */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, other.getItem(i));
        }
        selected = other.selected;
    }
}
