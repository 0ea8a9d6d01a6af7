/*
 * Declares the mod's sound events on one DeferredRegister for the sound event registry. Each
 * public holder is created by register(name) while the class initialises. The events only come
 * into being once register(modBus) has attached the register to the mod bus, and Dratalio's
 * constructor does that. A holder gives no usable value until the registry has been filled, so
 * callers should read one only after loading.
 */
package dev.dratalio;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Les evenements sonores du mod.
 */
public final class DratalioSounds {
    /**
     * Only static holders live here, so no instance is ever made.
     */
    private DratalioSounds() {}

    /**
     * Static fields initialise in the order they are written, so this must stay above the holders;
     * below them, register(name) would find SOUNDS null and throw.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, Dratalio.MODID);

    /**
     * The dotted name is used twice: as the registry path and as the event's own location, both
     * dratalio:ship.decompress.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_DECOMPRESS =
        register("ship.decompress");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABYSS_HEARTBEAT =
        register("abyss.heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABYSS_TALK =
        register("abyss.talk");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABYSS_WAVE =
        register("abyss.wave");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_PRESSURIZE =
        register("ship.pressurize");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_ENGINE =
        register("ship.engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHOTON_RIFLE_FIRE =
        register("item.photon_rifle.fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAVITY_HAMMER_SLAM =
        register("item.gravity_hammer.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRINTER_START =
        register("block.matter_printer.start");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRINTER_WORK =
        register("block.matter_printer.work");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRINTER_DONE =
        register("block.matter_printer.done");
    public static final DeferredHolder<SoundEvent, SoundEvent> QUANTUM_ERROR =
        register("quantum.error");
    /**
     * The music entries are ordinary sound events; nothing here treats them differently.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_VOYAGE =
        register("music.voyage");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_SPACE =
        register("music.space");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_SOUVENIR =
        register("music.souvenir");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_NOTE_DE_FIN =
        register("music.une_note_de_fin");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_IL_SAIT =
        register("music.il_sait");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_LA_FIN_TE_FUIT =
        register("music.la_fin_te_fuit");
    public static final DeferredHolder<SoundEvent, SoundEvent> GAROULOU_HURT =
        register("entity.garoulou.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> GAROULOU_GROWL =
        register("entity.garoulou.growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> GAROULOU_HOWL =
        register("ambient.garoulou.howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE_UP =
        register("wake.up");

    /**
     * Both the entry and its location come from the same name; for example, "abyss.talk" gives
     * dratalio:abyss.talk for each. The supplier runs only when the registry fills. A
     * variable-range event has no fixed hearing distance. A name used twice is refused by the
     * register.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // Evenement a portee variable, identifie par le meme nom.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(Dratalio.id(name)));
    }

    public static void register(IEventBus modBus) {
        // Call this once, during mod construction, so the entries are created when the registry
        // event fires.
        SOUNDS.register(modBus);
    }
}
