// Stand-in for net.minecraft.commands.SharedSuggestionProvider (Minecraft 1.21.1): a command source that
// offers completions; suggest keeps the candidates matching the typed word (at their start or after
// an underscore).
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        candidates.filter(c -> matchesSubStr(typed, c.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; ; i++) {
            if (candidate.startsWith(typed, i)) return true;
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
    }
}
