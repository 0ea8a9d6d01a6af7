// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (Minecraft 1.21.1): a
// translation key and its arguments, resolved through Language (en_us) and formatted (%s, %1$s, %%).
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    /** The translated pattern cut into its literal pieces and its arguments, in order. */
    private List<FormattedText> decompose() {
        String pattern = fallback != null ? Language.getInstance().getOrDefault(key, fallback)
                : Language.getInstance().getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(pattern);
        int start = 0;
        int next = 0;
        while (m.find()) {
            if (m.start() > start) parts.add(FormattedText.of(pattern.substring(start, m.start()), Style.EMPTY));
            if (m.group(2).equals("%")) {
                parts.add(FormattedText.of("%", Style.EMPTY));
            } else {
                // Any letter conversion is taken as an argument here; Minecraft accepts only s and
                // otherwise shows the whole pattern as plain text.
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index outside args leaves the placeholder as text, e.g. %3$s with two args;
                // Minecraft instead shows the whole pattern unformatted.
                if (index >= 0 && index < args.length) parts.add(argument(args[index]));
                else parts.add(FormattedText.of(m.group(), Style.EMPTY));
            }
            start = m.end();
        }
        if (start < pattern.length()) parts.add(FormattedText.of(pattern.substring(start), Style.EMPTY));
        return parts;
    }

    private static FormattedText argument(Object arg) {
        return arg instanceof Component c ? c : FormattedText.of(String.valueOf(arg), Style.EMPTY);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return FormattedText.composite(decompose()).visit(consumer);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return FormattedText.composite(decompose()).visit(consumer, style);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() { return 31 * Objects.hash(key, fallback) + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
