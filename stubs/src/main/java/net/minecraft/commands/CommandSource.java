// Stand-in for net.minecraft.commands.CommandSource (Minecraft 1.21.1): what runs a command and hears
// its feedback (a ServerPlayer).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();
}
