/*
 * Catches system chat messages whose root content is a translatable key under message.dratalio. or
 * command.dratalio. and wraps them with the font's splitter at the chat's unscaled width. When
 * that gives two or more lines, the original message is cancelled and each line is added as its
 * own chat message with its styles kept. Overlay messages and messages that fit on one line pass
 * through untouched.
 */
package dev.dratalio.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * Splits this mod's system chat messages, wrapped to the chat width, into one chat message per
 * line.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ChatLines {

    private ChatLines() {
    }

    @SubscribeEvent
    public static void onSystemChat(ClientChatReceivedEvent.System event) {
        if (event.isOverlay() || !ours(event.getMessage())) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ChatComponent chat = mc.gui.getChat();
        // Dividing by the chat scale gives the width in unscaled text pixels that the splitter
        // measures in; a width of 320 at scale 0.5 allows 640.
        int width = Mth.floor(chat.getWidth() / chat.getScale());
        List<FormattedText> lines = mc.font.getSplitter().splitLines(event.getMessage(), width, Style.EMPTY);
        if (lines.size() < 2) {
            return; // fits on one line: leave the original message
        }
        event.setCanceled(true);
        for (FormattedText line : lines) {
            chat.addMessage(component(line));
        }
    }

    private static boolean ours(Component message) {
        return message.getContents() instanceof TranslatableContents t
                && (t.getKey().startsWith("message.dratalio.") || t.getKey().startsWith("command.dratalio."));
    }

    /** Rebuilds a wrapped line as a component, keeping each segment's style. */
    private static Component component(FormattedText line) {
        MutableComponent out = Component.empty();
        line.visit((style, text) -> {
            // Each styled segment becomes a literal with that same style, so colours and
            // formatting survive the split.
            out.append(Component.literal(text).setStyle(style));
            // Returning empty lets the visit continue over every segment of the line.
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }
}
