// Stand-in for net.minecraft.client.StringSplitter (Minecraft 1.21.1): measures text with the font's width and wraps
// it into lines at spaces (or inside a word too long for a line), keeping each piece's style.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style baseStyle) {
        List<Style> styles = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        text.visit((style, s) -> {
            for (int i = 0; i < s.length(); i++) {
                styles.add(style);
                chars.append(s.charAt(i));
            }
            return Optional.empty();
        }, baseStyle);
        List<FormattedText> lines = new ArrayList<>();
        int n = chars.length();
        int start = 0;
        while (true) {
            int end = start;
            int lastSpace = -1;
            float width = 0f;
            while (end < n && chars.charAt(end) != '\n') {
                // Each UTF-16 char is measured alone, where the game measures whole code points.
                float w = widthProvider.getWidth(chars.charAt(end), styles.get(end));
                if (width + w > maxWidth && end > start) break;
                if (chars.charAt(end) == ' ') lastSpace = end;
                width += w;
                end++;
            }
            int next;
            if (end >= n) {
                lines.add(slice(chars, styles, start, end));
                return lines;
            } else if (chars.charAt(end) == '\n') {
                next = end + 1;
            } else if (lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            lines.add(slice(chars, styles, start, end));
            start = next;
        }
    }

    private static FormattedText slice(CharSequence chars, List<Style> styles, int from, int to) {
        List<FormattedText> parts = new ArrayList<>();
        int i = from;
        while (i < to) {
            int j = i + 1;
            while (j < to && styles.get(j).equals(styles.get(i))) j++;
            parts.add(FormattedText.of(chars.subSequence(i, j).toString(), styles.get(i)));
            i = j;
        }
        return FormattedText.composite(parts);
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
