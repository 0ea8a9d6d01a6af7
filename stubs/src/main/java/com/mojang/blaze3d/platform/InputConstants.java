// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft 1.21.1): input kinds and keys by code.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * Makes a new Key on each call, unlike Minecraft, which caches one per code, so compare
         * keys with equals.
         */
        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        /** The key's name: the character for printable keys, else the code. */
        public Component getDisplayName() {
            if (type == Type.KEYSYM && value >= 32 && value < 127) return Component.literal(String.valueOf((char) value));
            return Component.literal(type.name().toLowerCase() + "." + value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }
}
