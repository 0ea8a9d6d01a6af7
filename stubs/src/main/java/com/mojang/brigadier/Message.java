// Stand-in for com.mojang.brigadier.Message (Brigadier): a message text.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
