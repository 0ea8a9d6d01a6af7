package dev.dratalio.abyss;

/**
 * Le dialogue des Voyageurs : qui dit chaque ligne, dans quelle couleur, et son minutage en ticks.
 */
public final class Voyagers {

    /** Couleur de chaque voix. */
    public static final int[] COLORS = { 0xE8B04A, 0x6FD3E8, 0x9FE08A, 0xC9A2F0 };

    /** La voix qui dit chaque ligne. */
    public static final int[] SPEAKERS = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 1, 3, 0, 2, 1, 3 };

    /** L'index de la dernière ligne, où la partition finit. */
    public static final int LAST = SPEAKERS.length - 1;

    /** Indices des lignes à écho. */
    public static final int[] ECHOES = { 0, 2, 4, 5, 8, 12, 13 };

    /** Le tempo des voix : un court silence entre deux répliques. */
    private static final int GAP = 16;

    /** Durée scénique de chaque ligne en ticks (indexée comme {@link #SPEAKERS}). */
    private static final int[] TICKS = { 97, 95, 156, 109, 136, 147, 97, 156, 114, 85, 84, 53, 92, 87, 90, 86, 200 };

    private Voyagers() {}

    /**
     * Line indices match SPEAKERS, from 0 to LAST.
     */
    public static String key(int line) {
        return "voyager.dratalio.line." + line;
    }

    public static int color(int line) {
        // The line picks a speaker, and the speaker picks a colour. Every value in SPEAKERS must
        // be a valid index into COLORS.
        return COLORS[SPEAKERS[line]];
    }

    public static int ticks(int line) {
        return TICKS[line];
    }

    /** Le tick scénique de départ de chaque ligne. */
    public static int start(int line) {
        // Each earlier line adds its length plus GAP. For example, start(2) = 97+16 + 95+16 = 224.
        int tick = 0;
        for (int i = 0; i < line; i++) {
            tick += TICKS[i] + GAP;
        }
        return tick;
    }

    /** La durée scénique totale de la partition. */
    public static int total() {
        // No GAP follows the last line. The total is the start of the last line plus its own 200
        // ticks.
        return start(LAST) + TICKS[LAST];
    }
}
