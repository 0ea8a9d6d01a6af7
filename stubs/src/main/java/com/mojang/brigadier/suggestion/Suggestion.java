// Stand-in for com.mojang.brigadier.suggestion.Suggestion (Brigadier): one completion text.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
