// Stand-in for net.minecraft.network.chat.Style (Minecraft 1.21.1): colour and text styles of a
// component; unset values (null) are inherited from the parent.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor color) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated); }

    public Style withColor(ChatFormatting formatting) { return withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting)); }

    public Style withBold(Boolean value) { return new Style(color, value, italic, underlined, strikethrough, obfuscated); }

    public Style withItalic(Boolean value) { return new Style(color, bold, value, underlined, strikethrough, obfuscated); }

    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value, strikethrough, obfuscated); }

    public Style withStrikethrough(Boolean value) { return new Style(color, bold, italic, underlined, value, obfuscated); }

    public Style withObfuscated(Boolean value) { return new Style(color, bold, italic, underlined, strikethrough, value); }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        // RESET clears the style and later formats still apply, so RESET then BOLD gives bold;
        // Minecraft's applyFormats returns EMPTY as soon as it meets RESET.
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style with the unset values taken from {@code parent}. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
