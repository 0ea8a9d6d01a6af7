package dev.dratalio.item;

import java.util.function.Supplier;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Tool tiers of the printed gear. Arceniel sits just above diamond, densus above netherite,
 * matching the suit materials of the same metals in DratalioItems (enchantability 15 and 18, and
 * the same repair items).
 */
public enum DratalioTiers implements Tier {
    /**
     * The incorrect tag lists blocks that drop nothing when mined at this tier. Arceniel takes
     * diamond's list, so it harvests what diamond harvests.
     */
    ARCENIEL(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1800, 8.5F, 3.5F, 15,
            () -> Ingredient.of(DratalioItems.ARCENIEL_SHARD.get())),
    /**
     * Densus takes netherite's list.
     */
    DENSUS(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2600, 10.0F, 5.0F, 18,
            () -> Ingredient.of(DratalioItems.DENSUS_INGOT.get()));

    private final TagKey<Block> incorrect;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantment;
    /**
     * A supplier because the repair items are registered after the tools that use these tiers;
     * it only runs when a repair is looked up.
     */
    private final Supplier<Ingredient> repair;

    DratalioTiers(TagKey<Block> incorrect, int uses, float speed, float damage, int enchantment,
                  Supplier<Ingredient> repair) {
        this.incorrect = incorrect;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantment = enchantment;
        this.repair = repair;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAttackDamageBonus() {
        // A bonus added on top of the item's own base damage.
        return damage;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrect;
    }

    @Override
    public int getEnchantmentValue() {
        return enchantment;
    }

    @Override
    public Ingredient getRepairIngredient() {
        // The supplier runs on every lookup, so a new Ingredient is built each time.
        return repair.get();
    }
}
