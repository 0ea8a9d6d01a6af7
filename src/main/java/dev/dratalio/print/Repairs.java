package dev.dratalio.print;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.crafting.Ingredient;

/** What the matter printer can repair, and at what cost, derived from the damaged item itself.
 *
 *  The material is, in order: the largest non-damageable cost of the item's printer recipe,
 *  then its tool tier's repair ingredient, then its armor material's repair ingredient. */
public final class Repairs {
    private Repairs() {}

    /** A repair job's cost in material. */
    public record Cost(Ingredient material, ItemStack shown, int count) {
        /** 60 ticks of machine time per unit of material. */
        public int ticks() { return TICKS_PER_UNIT * count; }
    }

    /**
     * For example, a full 4-unit repair takes 240 ticks.
     */
    public static final int TICKS_PER_UNIT = 60;

    /** Null when the item isn't damaged or has no known repair material. The count is the
     *  number of quarters of durability lost, rounded up, between 1 and 4. */
    public static Cost of(ItemStack stack) {
        if (stack.isEmpty() || !stack.isDamageableItem() || !stack.isDamaged()) return null;
        Ingredient material = material(stack);
        if (material == null || material.isEmpty()) return null;
        ItemStack[] items = material.getItems();
        if (items.length == 0) return null;
        // The quarter size is kept at 1 or more so that items with under 4 max durability do not
        // divide by zero. For example, with max damage 250, a quarter is 62. Damage of 100 gives
        // ceil(100/62) = 2 units.
        int quarter = Math.max(1, stack.getMaxDamage() / 4);
        int ceil = (stack.getDamageValue() + quarter - 1) / quarter;
        // The clamp caps the cost at 4 units even when integer rounding makes the quarter small
        // and the division overshoots.
        int n = Math.max(1, Math.min(4, ceil));
        // The first matching item only stands in for display and for refunds. Payment accepts any
        // item the ingredient matches.
        return new Cost(material, items[0].copyWithCount(1), n);
    }

    private static Ingredient material(ItemStack stack) {
        Item item = stack.getItem();
        // Printer recipes first: the largest non-damageable cost of the recipe that makes this item.
        for (PrintRecipes.Blueprint bp : PrintRecipes.ALL) {
            // A recycle's result is a raw material, so it must not decide the repair cost of that
            // material.
            if (bp.kind() == PrintRecipes.Kind.RECYCLE) continue;
            if (!bp.resultStack().is(item)) continue;
            PrintRecipes.Cost best = null;
            for (PrintRecipes.Cost cost : bp.costs()) {
                // Items like the pickaxe in the drill recipe are skipped so that a repair never
                // costs a whole tool. Ties keep the earlier cost.
                if (new ItemStack(cost.asItem()).isDamageableItem()) continue; // skip tools or armor used as ingredients
                if (best == null || cost.count() > best.count()) best = cost;
            }
            if (best != null) return Ingredient.of(best.asItem());
        }
        if (item instanceof TieredItem tiered) return tiered.getTier().getRepairIngredient();
        if (item instanceof ArmorItem armor)
            return armor.getMaterial().value().repairIngredient().get();
        return null;
    }

    public static int count(Inventory inv, Ingredient material) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Any stack the ingredient accepts counts, so several item kinds can pay for one
            // repair.
            if (!s.isEmpty() && material.test(s)) n += s.getCount();
        }
        return n;
    }

    public static void take(Inventory inv, Ingredient material, int amount) {
        for (int i = 0; i < inv.getContainerSize() && amount > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !material.test(s)) continue;
            int t = Math.min(amount, s.getCount());
            s.shrink(t);
            amount -= t;
        }
        inv.setChanged();
    }
}
