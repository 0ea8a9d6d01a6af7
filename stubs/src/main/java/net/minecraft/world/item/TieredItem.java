// Stand-in for net.minecraft.world.item.TieredItem (Minecraft 1.21.1): an item made of a tier, whose
// durability is the tier's uses.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() {
        return tier;
    }
}
