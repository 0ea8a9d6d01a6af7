// Stand-in for net.minecraft.world.level.material.MapColor (Minecraft 1.21.1): a block's map colour,
// kept as set (nothing draws maps here).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor SAND = new MapColor(2);
    public static final MapColor FIRE = new MapColor(4);
    public static final MapColor ICE = new MapColor(5);
    public static final MapColor METAL = new MapColor(6);
    public static final MapColor SNOW = new MapColor(8);
    public static final MapColor STONE = new MapColor(11);
    public static final MapColor WATER = new MapColor(12);
    public static final MapColor DIRT = new MapColor(10);
    public static final MapColor QUARTZ = new MapColor(14);
    public static final MapColor COLOR_ORANGE = new MapColor(15);
    public static final MapColor COLOR_MAGENTA = new MapColor(16);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(17);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22);
    public static final MapColor COLOR_CYAN = new MapColor(23);
    public static final MapColor COLOR_PURPLE = new MapColor(24);
    public static final MapColor COLOR_BLUE = new MapColor(25);
    public static final MapColor COLOR_RED = new MapColor(28);
    public static final MapColor COLOR_BLACK = new MapColor(29);
    public static final MapColor GOLD = new MapColor(30);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(44);

    /**
     * Only the id is kept; the game's MapColor also holds an RGB colour (col) for drawing maps,
     * which this stub never sets.
     */
    public final int id;

    private MapColor(int id) {
        this.id = id;
    }
}
