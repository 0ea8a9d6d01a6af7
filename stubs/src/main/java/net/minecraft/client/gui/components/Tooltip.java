// Stand-in for net.minecraft.client.gui.components.Tooltip (Minecraft 1.21.1): a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    /**
     * No create() factory here, unlike Minecraft's, so other classes cannot build one.
     */
    private Tooltip(Component message) {
        this.message = message;
    }
}
