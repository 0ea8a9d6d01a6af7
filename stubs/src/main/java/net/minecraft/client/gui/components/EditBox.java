// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.21.1): a one-line text field; typing appends
// (up to the max length), Backspace deletes, each change calls the responder. Drawing keeps the value as drawn text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!active || !isFocused() || codePoint < ' ' || codePoint == 127) return false;
        // Always appends at the end; Minecraft inserts at the cursor and replaces any selected
        // text.
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled here; Minecraft also moves the cursor, deletes forward and
        // supports select-all, copy, cut and paste.
        if (!active || !isFocused() || keyCode != 259) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int pad = bordered ? 4 : 0;
        guiGraphics.drawString(font, value, getX() + pad, getY() + (bordered ? (height - 8) / 2 : 0), textColor);
    }
}
