// Stand-in for net.minecraft.network.chat.ComponentContents (Minecraft 1.21.1): what a component
// itself says (literal text, a translation), before its siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);

    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
