// Stand-in for net.minecraft.world.level.block.SoundType (Minecraft 1.21.1): the sounds of a block
// (break, step, place, hit, fall), each named block.<name>.<action>.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = of("metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SAND = of("sand");
    public static final SoundType SLIME_BLOCK = of("slime_block");
    public static final SoundType WART_BLOCK = of("wart_block");
    public static final SoundType STEM = of("stem");
    public static final SoundType NETHER_SPROUTS = of("nether_sprouts");
    public static final SoundType SHROOMLIGHT = of("shroomlight");
    public static final SoundType NETHER_GOLD_ORE = of("nether_gold_ore");
    public static final SoundType ANCIENT_DEBRIS = of("ancient_debris");
    public static final SoundType AMETHYST = of("amethyst_block");
    public static final SoundType TUFF = of("tuff");
    public static final SoundType MOSS = of("moss");
    public static final SoundType DEEPSLATE_TILES = of("deepslate_tiles");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + action));
    }

    /**
     * The real class also has getPlaceSound and getFallSound; here the place and fall events are
     * kept but cannot be read.
     */
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent getHitSound() { return hitSound; }
}
