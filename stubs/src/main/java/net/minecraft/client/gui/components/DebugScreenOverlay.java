// Stand-in for net.minecraft.client.gui.components.DebugScreenOverlay (Minecraft 1.21.1): the F3 screen's shown flag.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() {
        // Always false here, with no toggle, unlike Minecraft's F3 key.
        return renderDebug;
    }

}
