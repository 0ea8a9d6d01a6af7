// Stand-in for net.minecraft.network.chat.TextColor (Minecraft 1.21.1): an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    /** The colour of a colour formatting, null for a style formatting. */
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor()) : null;
    }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

    @Override
    public int hashCode() { return value; }

    /**
     * Always hex; Minecraft names legacy colours.
     */
    @Override
    public String toString() { return String.format("#%06X", value); }
}
