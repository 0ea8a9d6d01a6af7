package dev.dratalio.codex;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dratalio.Renames;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The player attachment: the set of discovered fact keys (see {@link CodexEntries}). */
public final class CodexData {

    public static final Codec<CodexData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().fieldOf("facts").forGetter(d -> List.copyOf(d.facts)),
            Codec.BOOL.optionalFieldOf("book_given", false).forGetter(d -> d.bookGiven)
    ).apply(i, CodexData::new));

    private final Set<String> facts = new LinkedHashSet<>();

    /** Whether the starter codex has been handed over. */
    private boolean bookGiven;

    public CodexData() {
        this(List.of(), false);
    }

    /** Stored fact keys are passed through {@link Renames#fact} on load. */
    public CodexData(List<String> facts, boolean bookGiven) {
        // Renaming can map two stored keys to one; the set keeps only one copy.
        for (String f : facts) this.facts.add(Renames.fact(f));
        this.bookGiven = bookGiven;
    }

    /**
     * Returns the live set; callers that change it change the attachment.
     */
    public Set<String> facts() {
        return facts;
    }

    /** Adds a fact; true when it was new. */
    public boolean add(String fact) {
        return facts.add(fact);
    }

    public void clear() {
        facts.clear();
    }

    public boolean bookGiven() {
        return bookGiven;
    }

    public void setBookGiven(boolean given) {
        this.bookGiven = given;
    }
}
