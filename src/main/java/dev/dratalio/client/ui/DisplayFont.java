/*
 * Converts uppercase pixel-font patterns of '#' and '.' rows into horizontal runs once, at class
 * load, and replays them as one-pixel-tall fills. The static block registers each plain glyph and
 * keeps its raw rows in RAW. Accented capitals are then rebuilt from the base letter's rows plus a
 * small mark. Every public method upper-cases the text with the root locale before lookup, and a
 * character with no glyph advances the pen by SPACE. width measures a line, runs streams a line's
 * runs to a Sink, and draw turns those runs into GuiGraphics fills.
 */
package dev.dratalio.client.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A small pixel display face: capitals, digits and some punctuation carved on a
 * 7-row grid and drawn as filled rectangles, so it stays crisp at any integer scale.
 *
 * <p>Glyphs are stored as rows of '#'/'.'. Characters without a glyph advance
 * like a space.
 */
public final class DisplayFont {

    /**
     * Rows in the base grid. Accent marks reach up to three rows above it and the Ç cedilla two
     * rows below, so drawn pixels can fall outside rows 0 to HEIGHT-1.
     */
    public static final int HEIGHT = 7;
    /**
     * Advance for characters without a glyph, spaces included; unlike a glyph, it adds no extra
     * 1px gap.
     */
    private static final int SPACE = 4;

    @FunctionalInterface
    public interface Sink {
        /**
         * Receives one run: its x offset from the line start, its row (negative for accent marks)
         * and its length in pixels, always one row tall.
         */
        void run(int x, int y, int len);
    }

    /** One carved glyph: run-length atoms {@code x,y,len} ready to fill. */
    private record Glyph(int width, int[] runs) {
    }

    /**
     * Built run tables keyed by the upper-cased character; only the static block writes to this
     * map.
     */
    private static final Map<Character, Glyph> GLYPHS = new HashMap<>();
    /**
     * Source rows of plain glyphs only. Accents look up their base letter here, so each base must
     * be registered with glyph before any accent that uses it, or build would receive null.
     */
    private static final Map<Character, String> RAW = new HashMap<>();

    static {
        glyph('A', ".####|#...#|#...#|#####|#...#|#...#|#...#");
        glyph('B', "####.|#...#|#...#|####.|#...#|#...#|####.");
        glyph('C', ".####|#....|#....|#....|#....|#....|####.");
        glyph('D', "####.|#...#|#...#|#...#|#...#|#...#|####.");
        glyph('E', "#####|#....|#....|####.|#....|#....|#####");
        glyph('F', "#####|#....|#....|####.|#....|#....|#....");
        glyph('G', ".####|#....|#....|#.###|#...#|#...#|####.");
        glyph('H', "#...#|#...#|#...#|#####|#...#|#...#|#...#");
        glyph('I', "###|.#.|.#.|.#.|.#.|.#.|###");
        glyph('J', "....#|....#|....#|....#|#...#|#...#|####.");
        glyph('K', "#...#|#..#.|#.#..|##...|#.#..|#..#.|#...#");
        glyph('L', "#....|#....|#....|#....|#....|#....|#####");
        glyph('M', "#...#|##.##|#.#.#|#...#|#...#|#...#|#...#");
        glyph('N', "#...#|##..#|#.#.#|#..##|#...#|#...#|#...#");
        glyph('O', ".####|#...#|#...#|#...#|#...#|#...#|####.");
        glyph('P', "####.|#...#|#...#|####.|#....|#....|#....");
        glyph('Q', ".####|#...#|#...#|#...#|#.#.#|#..#.|###.#");
        glyph('R', "####.|#...#|#...#|####.|#.#..|#..#.|#...#");
        glyph('S', ".####|#....|#....|.###.|....#|....#|####.");
        glyph('T', "#####|..#..|..#..|..#..|..#..|..#..|..#..");
        glyph('U', "#...#|#...#|#...#|#...#|#...#|#...#|####.");
        glyph('V', "#...#|#...#|#...#|#...#|.#.#.|.#.#.|..#..");
        glyph('W', "#...#|#...#|#...#|#.#.#|#.#.#|##.##|#...#");
        glyph('X', "#...#|#...#|.#.#.|..#..|.#.#.|#...#|#...#");
        glyph('Y', "#...#|#...#|.#.#.|..#..|..#..|..#..|..#..");
        glyph('Z', "#####|....#|...#.|..#..|.#...|#....|#####");
        glyph('0', ".####|#...#|#..##|#.#.#|##..#|#...#|####.");
        glyph('1', "..#..|.##..|..#..|..#..|..#..|..#..|.###.");
        glyph('2', ".####|#...#|....#|.###.|#....|#....|#####");
        glyph('3', "####.|....#|....#|.###.|....#|....#|####.");
        glyph('4', "#...#|#...#|#...#|#####|....#|....#|....#");
        glyph('5', "#####|#....|#....|####.|....#|....#|####.");
        glyph('6', ".####|#....|#....|####.|#...#|#...#|####.");
        glyph('7', "#####|....#|...#.|..#..|..#..|..#..|..#..");
        glyph('8', ".###.|#...#|#...#|.###.|#...#|#...#|####.");
        glyph('9', ".####|#...#|#...#|.####|....#|....#|####.");
        glyph('.', ".|.|.|.|.|.|#");
        glyph(':', ".|.|#|.|.|#|.");
        glyph('-', "...|...|...|###|...|...|...");
        glyph('/', "....#|...#.|...#.|..#..|.#...|.#...|#....");
        glyph('%', "#...#|#..#.|...#.|..#..|.#...|.#..#|#...#");
        glyph('\'', "#|#|.|.|.|.|.");
        glyph('+', ".....|..#..|..#..|#####|..#..|..#..|.....");
        glyph('·', ".|.|.|#|.|.|.");
        glyph('>', "...|#..|.#.|..#|.#.|#..|...");
        glyph('<', "...|..#|.#.|#..|.#.|..#|...");
        glyph('?', ".####|#...#|....#|..##.|..#..|.....|..#..");
        glyph('!', "#|#|#|#|#|.|#");
        glyph('(', ".#|#.|#.|#.|#.|#.|.#");
        glyph(')', "#.|.#|.#|.#|.#|.#|#.");
        glyph(',', ".|.|.|.|.|#|#");
        glyph(';', ".|.|#|.|.|#|#");
        glyph('=', "...|...|###|...|###|...|...");
        glyph('×', ".....|.....|#...#|.#.#.|..#..|.#.#.|#...#");
        glyph('°', "###|#.#|###|...|...|...|...");
        glyph('_', ".....|.....|.....|.....|.....|.....|#####");

        // Accented capitals: the base letter's rows plus a mark starting three
        // rows above the cap top, drawn by the same run fill as every other glyph.
        accent('É', 'E', "...#.|..#..");
        accent('È', 'E', ".#...|..#..");
        accent('Ê', 'E', "..#..|.#.#.");
        accent('À', 'A', ".#...|..#..");
        // No mark is passed; accent appends the cedilla as extra runs instead.
        accent('Ç', 'C', null);
        accent('Ô', 'O', "..#..|.#.#.");
        accent('Û', 'U', "..#..|.#.#.");
        accent('Î', 'I', ".#.|#.#");
        accent('Â', 'A', "..#..|.#.#.");
        accent('Ä', 'A', ".#.#.|.....");
        accent('Ë', 'E', ".#.#.|.....");
        accent('Ï', 'I', "#.#|...");
        accent('Ö', 'O', ".#.#.|.....");
        accent('Ù', 'U', ".#...|..#..");
        accent('Ü', 'U', ".#.#.|.....");
        accent('Ÿ', 'Y', ".#.#.|.....");
    }

    private DisplayFont() {
    }

    /**
     * Stores the rows before building them so later accent calls can reuse them; registering a
     * character twice replaces its earlier entries.
     */
    private static void glyph(char c, String rows) {
        RAW.put(c, rows);
        GLYPHS.put(c, build(RAW.get(c), null));
    }

    /** The base letter with the mark centred above the cap top; Ç gets a cedilla instead. */
    private static void accent(char c, char base, String mark) {
        // For É, base E is 5 wide and the mark "...#.|..#.." is 5 wide, so the mark's offset is 0.
        // It adds runs (3,-3,1) and (2,-2,1), leaving row -1 empty above the cap top.
        GLYPHS.put(c, build(RAW.get(base), mark));
        if (c == 'Ç') {
            // cedilla: two pixels below the baseline
            Glyph g = GLYPHS.get(c);
            // Grows the array by two triples so the existing runs stay first; the appended runs
            // (2,7,1) and (1,8,1) put one pixel on each of rows 7 and 8.
            int[] runs = Arrays.copyOf(g.runs(), g.runs().length + 6);
            System.arraycopy(new int[]{2, 7, 1, 1, 8, 1}, 0, runs, g.runs().length, 6);
            GLYPHS.put(c, new Glyph(g.width(), runs));
        }
    }

    /** Collapses the rows into horizontal runs {@code x,y,len}; the optional mark sits three rows above. */
    private static Glyph build(String rows, String mark) {
        String[] r = rows.split("\\|");
        // Width comes from the first row only, so every row of a pattern is expected to have that
        // length.
        int w = r[0].length();
        List<Integer> runs = new ArrayList<>();
        collect(r, 0, 0, runs);
        if (mark != null) {
            String[] m = mark.split("\\|");
            // Centring uses integer division, so an odd difference shifts the mark left: a 2-wide
            // mark on a 5-wide base gets offset (5-2)/2 = 1.
            collect(m, (w - m[0].length()) / 2, -3, runs);
        }
        int[] out = new int[runs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = runs.get(i);
        }
        return new Glyph(w, out);
    }

    /**
     * Appends one x,y,len triple for each maximal run of '#' in each row, shifted by dx and dy;
     * '.' and any other character count as gaps.
     */
    private static void collect(String[] rows, int dx, int dy, List<Integer> runs) {
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            int x = 0;
            while (x < row.length()) {
                if (row.charAt(x) != '#') {
                    x++;
                    continue;
                }
                int start = x;
                while (x < row.length() && row.charAt(x) == '#') {
                    x++;
                }
                // Example: ".###." yields the single triple (1,y,3), because x stops at the first
                // non-'#' after start, while "#...#" yields (0,y,1) and (4,y,1).
                runs.add(start + dx);
                runs.add(y + dy);
                runs.add(x - start);
            }
        }
    }

    /** True when every character except space has a glyph. */
    public static boolean supports(String text) {
        // Upper-casing first lets lower-case letters, accented ones such as é included, map to
        // their capitals; an empty string returns true.
        String s = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && !GLYPHS.containsKey(c)) {
                return false;
            }
        }
        return true;
    }

    /** The drawn width at unit scale. */
    public static int width(String text) {
        String s = text.toUpperCase(Locale.ROOT);
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            Glyph g = GLYPHS.get(s.charAt(i));
            // Each glyph counts its width plus a 1px gap, and the final subtraction drops the
            // trailing gap. Example: "AI" gives (5+1)+(3+1)=10, minus 1 is 9, and an empty string
            // gives max(0,-1)=0. A trailing space also loses one pixel of its SPACE.
            w += g == null ? SPACE : g.width() + 1;
        }
        return Math.max(0, w - 1);
    }

    /**
     * Streams the runs of a whole line at unit scale to the sink and returns the
     * line's advance.
     */
    public static int runs(String text, Sink sink) {
        String s = text.toUpperCase(Locale.ROOT);
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            Glyph gl = GLYPHS.get(s.charAt(i));
            if (gl == null) {
                x += SPACE;
                continue;
            }
            int[] r = gl.runs();
            // Steps through whole triples; the bound stops at the last complete one.
            for (int k = 0; k + 2 < r.length; k += 3) {
                sink.run(x + r[k], r[k + 1], r[k + 2]);
            }
            // Unlike width, the returned advance keeps the gap after the last glyph, so "AI"
            // returns 10 where width returns 9.
            x += gl.width() + 1;
        }
        return x;
    }

    /** Immediate-mode draw at the caller's pose: colour fills, no textures. */
    public static int draw(GuiGraphics g, String text, int x, int y, int color) {
        // Each run becomes a one-pixel-tall fill at x+rx, y+ry in unit coordinates. The result is
        // the pen position after the text, x plus the advance from runs, so consecutive calls can
        // be chained.
        return x + runs(text, (rx, ry, len) -> g.fill(x + rx, y + ry, x + rx + len, y + ry + 1, color));
    }

}
