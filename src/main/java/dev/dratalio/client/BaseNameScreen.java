/*
 * Shows a centred dialog with a text field and cancel and confirm buttons for naming the base at
 * the stored block position. The field's responder enables confirm only while StellarBases.clean
 * leaves a non-empty name. Both the confirm button and Enter go through send, which sends a
 * NamePayload with the position and the cleaned name to the server and closes the screen. The
 * background draws either the detailed Deco frame or a flat panel, chosen by Ui.detailed, then the
 * prompt and a character count.
 */
package dev.dratalio.client;

import dev.dratalio.client.ui.Deco;
import dev.dratalio.client.ui.StyledButton;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.space.StellarBases;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Prompts for a name for the base at a block position and sends it to the server on confirm.
 */
public class BaseNameScreen extends Screen {

    /**
     * Dialog size in GUI pixels; every widget and frame coordinate is an offset from the left and
     * top computed in init.
     */
    private static final int W = 220;
    private static final int H = 92;

    private final BlockPos pos;
    private EditBox field;
    private Button confirm;
    private int left;
    private int top;

    public BaseNameScreen(BlockPos pos) {
        super(Component.translatable("screen.dratalio.base.title"));
        this.pos = pos;
    }

    public static void open(BlockPos pos) {
        Minecraft.getInstance().setScreen(new BaseNameScreen(pos));
    }

    @Override
    protected void init() {
        // Recomputed on every init, so the dialog stays centred after a resize; for example a 480
        // by 270 screen gives left 130 and top 89.
        left = (width - W) / 2;
        top = (height - H) / 2;
        field = new EditBox(font, left + 14, top + 41, W - 28, 12,
                Component.translatable("screen.dratalio.base.prompt"));
        field.setMaxLength(StellarBases.MAX_NAME);
        field.setBordered(false);
        field.setTextColor(0xFFE8E2D2);
        // The lambda reads confirm only when the text changes, by which time init has assigned it
        // below.
        field.setResponder(s -> confirm.active = !StellarBases.clean(s).isEmpty());
        addRenderableWidget(field);
        confirm = addRenderableWidget(StyledButton.of(Button.builder(Component.translatable("screen.dratalio.base.confirm"),
                b -> send()).bounds(left + W - 88, top + H - 28, 80, 20)));
        addRenderableWidget(StyledButton.of(Button.builder(Component.translatable("screen.dratalio.base.cancel"),
                b -> onClose()).bounds(left + W - 174, top + H - 28, 80, 20)));
        // Starts disabled because the field starts empty and the responder has not run yet.
        confirm.active = false;
        setFocused(field);
    }

    private void send() {
        // Cleaned again so the sent name follows the same rule that enabled confirm; text that
        // cleans to empty sends nothing and leaves the screen open.
        String name = StellarBases.clean(field.getValue());
        if (name.isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new StellarBases.NamePayload(pos, name), new CustomPacketPayload[0]);
        onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter and numpad enter are only honoured while confirm is
        // active, so enter follows the same rule as the button.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && confirm.active) { // enter / numpad enter
            send();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        super.renderBackground(g, mx, my, partialTick);
        int x0 = left + 10;
        int y0 = top + 37;
        int x1 = left + W - 10;
        int y1 = top + 55;
        if (Ui.detailed()) {
            // detailed style
            Deco.panel(g, left, top, W, H);
            Deco.header(g, font, left, top, W, title.getString());
            Deco.well(g, x0, y0, x1, y1);
        } else {
            Ui.panel(g, left, top, W, H, 4, 0xF0141820, 0xFF48525F);
            Ui.title(g, font, title.getString(), left + 7, top + 6, 0xFFF0A43A);
            g.fill(left + 6, top + 18, left + W - 6, top + 19, 0xFF2C3440);
            g.fill(x0, y0, x1, y1, 0xE60C0E12);
            Deco.outline(g, x0, y0, x1, y1, 0xFF48525F);
        }
        g.drawString(font, Component.translatable("screen.dratalio.base.prompt"), left + 12, top + 26,
                0xFF8E95A1, false);
        // Counts the raw field text, before cleaning.
        String count = field.getValue().length() + " / 26";
        g.drawString(font, count, left + 12, top + H - 22, 0xFF8E95A1, false); // same colour as the prompt
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running in single player while the dialog is open.
        return false;
    }
}
