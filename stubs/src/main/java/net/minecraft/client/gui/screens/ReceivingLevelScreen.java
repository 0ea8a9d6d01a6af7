// Stand-in for net.minecraft.client.gui.screens.ReceivingLevelScreen (Minecraft 1.21.1): shown while the client moves
// to another level; closes itself on the tick the level is ready (or after 30 s).
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    private final BooleanSupplier levelReceived;
    private final long createdAt = Util.getMillis();

    public ReceivingLevelScreen(BooleanSupplier levelReceived, Reason reason) {
        super(Component.translatable("connect.joining"));
        // The reason is ignored; Minecraft uses it to pick the nether portal, end portal or plain
        // background behind the text.
        this.levelReceived = levelReceived;
    }

    @Override
    public void tick() {
        if (levelReceived.getAsBoolean() || Util.getMillis() > createdAt + 30000L) onClose();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, Component.translatable("multiplayer.downloadingTerrain"), width / 2,
                height / 2 - 50, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public enum Reason {
        NETHER_PORTAL, END_PORTAL, OTHER
    }
}
