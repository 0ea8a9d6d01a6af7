// Stand-in for net.minecraft.world.item.TooltipFlag (Minecraft 1.21.1): whether a tooltip shows the
// advanced (F3+H) lines.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
