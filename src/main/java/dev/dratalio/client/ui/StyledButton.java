/*
 * A Button whose drawing is handed to Ui.drawButton with its own accent pair and palette, both set
 * fluently after construction through of.
 */
package dev.dratalio.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

/** A button drawn with a {@link Ui.Palette} and an accent colour pair. */
public class StyledButton extends Button {
    private int accent = 0xfff0a43a;
    private int accentHi = 0xffffcb72;
    private Ui.Palette palette = Ui.Palette.NIGHT;

    protected StyledButton(Builder builder) {
        super(builder);
    }

    public static StyledButton of(Builder builder) {
        // The cast holds because the factory passed to build constructs a StyledButton.
        return (StyledButton) builder.build(StyledButton::new);
    }

    public StyledButton accent(int accent, int accentHi) {
        this.accent = accent;
        this.accentHi = accentHi;
        return this;
    }

    public StyledButton palette(Ui.Palette palette) {
        this.palette = palette;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Colours are read on every render, so accent or palette changes show on the next frame.
        Ui.drawButton(g, Minecraft.getInstance().font, this, accent, accentHi, palette);
    }
}
