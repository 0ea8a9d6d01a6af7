// Stand-in for net.minecraft.client.gui.components.ChatComponent (Minecraft 1.21.1): the chat box; keeps the messages
// added, newest last.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        // Kept without limit; Minecraft drops all but the newest 100.
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }

    /** Chat width in pixels (the default 320). */
    public int getWidth() {
        return 320;
    }

    /** Chat scale (the default 1). */
    public double getScale() {
        return 1.0;
    }
}
