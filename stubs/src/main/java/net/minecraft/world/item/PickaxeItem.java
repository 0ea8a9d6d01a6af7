// Stand-in for net.minecraft.world.item.PickaxeItem (Minecraft 1.21.1): a tiered mining tool.
package net.minecraft.world.item;

public class PickaxeItem extends TieredItem {
    public PickaxeItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
