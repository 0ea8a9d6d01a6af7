// Stand-in for net.minecraft.client.gui.Gui (Minecraft 1.21.1): the HUD; keeps the chat and the action-bar message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored; Minecraft uses it to cycle the message's colour.
        this.overlayMessage = message;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }
}
