/*
 * Declares and registers the mod's items, two custom data component types and three armor
 * materials, using three deferred registers in the dratalio namespace. Static fields are
 * initialized from top to bottom. Each item passes through add, which appends it to TAB_ITEMS, so
 * the creative tab sees items in declaration order. Factory helpers build families of items
 * (suits, modules, detectors, eggs, keys, plates and transmuters) from a name plus a tier, type or
 * hazard. Nothing reaches the game registries until register installs id aliases from Renames and
 * hooks the three registers onto the mod event bus.
 */
package dev.dratalio.item;

import com.mojang.serialization.Codec;

import dev.dratalio.Renames;
import dev.dratalio.Dratalio;
import dev.dratalio.fauna.Fauna;
import dev.dratalio.gameplay.Hazard;
import dev.dratalio.relic.Obelisks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every Dratalio item — tools, gear, suits, modules, consumables, loot and the nine interdimensional keys. */
public final class DratalioItems {
    /**
     * Registers under the "dratalio" namespace; register(IEventBus) must be called before the mod
     * bus fires registry events or none of these entries exist.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("dratalio");
    /**
     * Armor materials go in their own registry, and SpaceSuitItem receives them as holders rather
     * than as built materials.
     */
    private static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "dratalio");
    /**
     * Registers the two data component types declared below, so item stacks can carry them, save
     * them and sync them.
     */
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "dratalio");

    /** Every registered Dratalio item, in registration order. */
    private static final List<DeferredItem<?>> TAB_ITEMS = new ArrayList<>();

    /** List of suit module ids stored on an item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<String>>> SUIT_MODULES =
            COMPONENTS.register("suit_modules", () -> DataComponentType.<List<String>>builder()
                    .persistent(Codec.STRING.listOf())
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()))
                    .build());
    /** Jump target stored on an item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> JUMP_TARGET =
            COMPONENTS.register("jump_target", () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .build());

    /** Material of the basic space suit. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SPACE_SUIT_MATERIAL = MATERIALS.register(
            "space_suit",
            () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        // Defense points per slot are 1 for boots, 4 for leggings, 5 for the
                        // chestplate and 2 for the helmet, which makes 12 for a full set. BODY is
                        // the slot for animal body armor and reuses the chestplate value.
                        map.put(ArmorItem.Type.BOOTS, 1);
                        map.put(ArmorItem.Type.LEGGINGS, 4);
                        map.put(ArmorItem.Type.CHESTPLATE, 5);
                        map.put(ArmorItem.Type.HELMET, 2);
                        map.put(ArmorItem.Type.BODY, 5);
                    }),
                    12,
                    SoundEvents.ARMOR_EQUIP_IRON,
                    () -> Ingredient.of(Items.IRON_INGOT),
                    List.of(new ArmorMaterial.Layer(Dratalio.id("space_suit"))),
                    0f,
                    0f));

    /**
     * The basic suit pieces use the two-argument suit overload, which always uses
     * SPACE_SUIT_MATERIAL and a durability factor of 18.
     */
    public static final DeferredItem<SpaceSuitItem> SPACE_SUIT_HELMET = suit("space_suit_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<SpaceSuitItem> SPACE_SUIT_CHESTPLATE =
            suit("space_suit_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<SpaceSuitItem> SPACE_SUIT_LEGGINGS =
            suit("space_suit_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<SpaceSuitItem> SPACE_SUIT_BOOTS = suit("space_suit_boots", ArmorItem.Type.BOOTS);

    /**
     * suitMaterial takes defense in the order boots, legs, chest, helmet, so Arceniel gives 3, 6,
     * 8 and 3 (20 for a set), with toughness 2.5 and knockback resistance 0.05. The
     * class-qualified ARCENIEL_SHARD lets the lambda name a field declared further down. That
     * field is read only when the repair supplier is called, not while this field initializes.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARCENIEL_SUIT_MATERIAL = suitMaterial(
            "arceniel_suit", 3, 6, 8, 3, 15,
            SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(DratalioItems.ARCENIEL_SHARD.get()),
            2.5f, 0.05f);
    /**
     * Densus gives 4, 7, 9 and 4 (24 for a set), toughness 4 and knockback resistance 0.15, and it
     * reaches DENSUS_INGOT through the same deferred supplier.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> DENSUS_SUIT_MATERIAL = suitMaterial(
            "densus_suit", 4, 7, 9, 4, 18,
            SoundEvents.ARMOR_EQUIP_NETHERITE, () -> Ingredient.of(DratalioItems.DENSUS_INGOT.get()),
            4f, 0.15f);

    /**
     * Arceniel pieces use a durability factor of 35 and are not fire resistant. A helmet, whose
     * vanilla base is 11, gets 11 × 35 = 385.
     */
    public static final DeferredItem<SpaceSuitItem> ARCENIEL_SUIT_HELMET =
            suit("arceniel_suit_helmet", ArmorItem.Type.HELMET, ARCENIEL_SUIT_MATERIAL, 35, false);
    public static final DeferredItem<SpaceSuitItem> ARCENIEL_SUIT_CHESTPLATE =
            suit("arceniel_suit_chestplate", ArmorItem.Type.CHESTPLATE, ARCENIEL_SUIT_MATERIAL, 35, false);
    public static final DeferredItem<SpaceSuitItem> ARCENIEL_SUIT_LEGGINGS =
            suit("arceniel_suit_leggings", ArmorItem.Type.LEGGINGS, ARCENIEL_SUIT_MATERIAL, 35, false);
    public static final DeferredItem<SpaceSuitItem> ARCENIEL_SUIT_BOOTS =
            suit("arceniel_suit_boots", ArmorItem.Type.BOOTS, ARCENIEL_SUIT_MATERIAL, 35, false);
    /**
     * Densus pieces use factor 45 and are fire resistant, so a chestplate gets 16 × 45 = 720, and
     * a dropped piece does not burn in fire or lava.
     */
    public static final DeferredItem<SpaceSuitItem> DENSUS_SUIT_HELMET =
            suit("densus_suit_helmet", ArmorItem.Type.HELMET, DENSUS_SUIT_MATERIAL, 45, true);
    public static final DeferredItem<SpaceSuitItem> DENSUS_SUIT_CHESTPLATE =
            suit("densus_suit_chestplate", ArmorItem.Type.CHESTPLATE, DENSUS_SUIT_MATERIAL, 45, true);
    public static final DeferredItem<SpaceSuitItem> DENSUS_SUIT_LEGGINGS =
            suit("densus_suit_leggings", ArmorItem.Type.LEGGINGS, DENSUS_SUIT_MATERIAL, 45, true);
    public static final DeferredItem<SpaceSuitItem> DENSUS_SUIT_BOOTS =
            suit("densus_suit_boots", ArmorItem.Type.BOOTS, DENSUS_SUIT_MATERIAL, 45, true);

    /**
     * Each module item is built with one Hazard (here cold, heat, gravity and toxic) and stacks to
     * one.
     */
    public static final DeferredItem<SuitModuleItem> MODULE_ISOTHERM = module("module_isotherm", Hazard.COLD);
    public static final DeferredItem<SuitModuleItem> MODULE_THERMAL = module("module_thermal", Hazard.HEAT);
    public static final DeferredItem<SuitModuleItem> MODULE_EXO = module("module_exo", Hazard.GRAVITY);
    public static final DeferredItem<SuitModuleItem> MODULE_FILTER = module("module_filter", Hazard.TOXIC);

    /**
     * Unlike the hazard modules, the thruster has its own item class and takes no Hazard argument.
     */
    public static final DeferredItem<ThrusterModuleItem> MODULE_THRUSTER = add(
            ITEMS.register("module_thruster", () -> new ThrusterModuleItem(new Item.Properties().stacksTo(1))));

    /**
     * Tiers 1 to 4 become ids ore_detector_1 to ore_detector_4, and the same tier number is passed
     * to OreDetectorItem.
     */
    public static final DeferredItem<OreDetectorItem> ORE_DETECTOR_1 = detector(1);
    public static final DeferredItem<OreDetectorItem> ORE_DETECTOR_2 = detector(2);
    public static final DeferredItem<OreDetectorItem> ORE_DETECTOR_3 = detector(3);
    public static final DeferredItem<OreDetectorItem> ORE_DETECTOR_4 = detector(4);

    /**
     * These plain crafting materials are each registered by simple with default Item.Properties.
     */
    public static final DeferredItem<Item> RAW_FERAMIUM = simple("raw_feramium");
    public static final DeferredItem<Item> FERAMIUM_INGOT = simple("feramium_ingot");
    public static final DeferredItem<Item> FRIMASE = simple("frimase");
    public static final DeferredItem<Item> BRASILLE = simple("brasille");
    public static final DeferredItem<Item> RAW_NEUTRON_MATTER = simple("raw_neutron_matter");
    public static final DeferredItem<Item> NEUTRON_MATTER_INGOT = simple("neutron_matter_ingot");

    /**
     * Rockets stack to 16, while the navigator below stacks to one.
     */
    public static final DeferredItem<LaunchRocketItem> LAUNCH_ROCKET = add(
            ITEMS.register("launch_rocket", () -> new LaunchRocketItem(new Item.Properties().stacksTo(16))));
    public static final DeferredItem<JumpNavigatorItem> JUMP_NAVIGATOR = add(
            ITEMS.register("jump_navigator", () -> new JumpNavigatorItem(new Item.Properties().stacksTo(1))));
    public static final DeferredItem<Item> JUMP_CELL = simple("jump_cell");

    /**
     * Saturation is nutrition × modifier × 2, so raw meat gives 3 × 0.3 × 2 = 1.8 and cooked meat
     * gives 8 × 0.8 × 2 = 12.8.
     */
    public static final DeferredItem<Item> ALIEN_MEAT = add(ITEMS.registerSimpleItem("alien_meat",
            new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).build())));
    public static final DeferredItem<Item> COOKED_ALIEN_MEAT = add(ITEMS.registerSimpleItem("cooked_alien_meat",
            new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f).build())));
    public static final DeferredItem<Item> ANGELIC_REMAIN = add(ITEMS.registerSimpleItem("angelic_remain",
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(2)
                    .saturationModifier(0.2f)
                    .alwaysEdible()
                    .effect(() -> new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0), 1.0f)
                    .build())));

    public static final DeferredItem<Item> SANDWORM_TOOTH = simple("sandworm_tooth");
    public static final DeferredItem<Item> QUASI_SHARD = simple("quasi_shard");
    public static final DeferredItem<Item> EMBER_POLLEN = simple("ember_pollen");
    public static final DeferredItem<Item> RIME_ESSENCE = simple("rime_essence");
    public static final DeferredItem<Item> VOID_SPORES = simple("void_spores");
    public static final DeferredItem<Item> TIDE_PEARL = simple("tide_pearl");

    /**
     * Each egg id is the name plus _spawn_egg, and the two ints are the egg's base and spot
     * colors. The Fauna supplier is passed unresolved, so the entity type need not exist when the
     * egg is built.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SANDWORM_SPAWN_EGG =
            egg("sandworm", Fauna.SANDWORM, 0xC4A068, 0x8E3238);
    public static final DeferredItem<DeferredSpawnEggItem> STRISANTINE_SPAWN_EGG =
            egg("strisantine", Fauna.STRISANTINE, 0x6E46AA, 0xC896FF);
    public static final DeferredItem<DeferredSpawnEggItem> VECERI_SPAWN_EGG =
            egg("veceri", Fauna.VECERI, 0x342E30, 0xFF8228);
    public static final DeferredItem<DeferredSpawnEggItem> GAROULOU_SPAWN_EGG =
            egg("garoulou", Fauna.GAROULOU, 0xD6E4F0, 0x8CD2FF);
    public static final DeferredItem<DeferredSpawnEggItem> MARCHAPOD_SPAWN_EGG =
            egg("marchapod", Fauna.MARCHAPOD, 0x3C8C84, 0xF078C8);
    public static final DeferredItem<DeferredSpawnEggItem> TRANSLUCENT_ANGEL_SPAWN_EGG =
            egg("translucent_angel", Fauna.TRANSLUCENT_ANGEL, 0xCCDCE0, 0x5A6A78);
    public static final DeferredItem<DeferredSpawnEggItem> LUMINEAUSE_SPAWN_EGG =
            egg("lumineause", Fauna.LUMINEAUSE, 0x3C285A, 0x50C8BE);
    public static final DeferredItem<DeferredSpawnEggItem> ABYSSAL_LANTERN_SPAWN_EGG =
            egg("abyssal_lantern", Fauna.ABYSSAL_LANTERN, 0x182246, 0xC8FFFF);
    public static final DeferredItem<DeferredSpawnEggItem> SLIAPLASME_SPAWN_EGG =
            egg("sliaplasme", Fauna.SLIAPLASME, 0x3FD2A0, 0xE8FF8C);
    public static final DeferredItem<DeferredSpawnEggItem> LONGTONG_SPAWN_EGG =
            egg("longtong", Fauna.LONGTONG, 0x5A4660, 0xFF7A8C);
    public static final DeferredItem<DeferredSpawnEggItem> COLOSSAL_SANDWORM_SPAWN_EGG =
            egg("colossal_sandworm", Fauna.COLOSSAL_SANDWORM, 0x8A5A2E, 0xC81E1E);
    public static final DeferredItem<DeferredSpawnEggItem> MACHEPIERRE_SPAWN_EGG =
            egg("machepierre", Fauna.MACHEPIERRE, 0x8C8A84, 0x50E6FF);
    public static final DeferredItem<DeferredSpawnEggItem> VOILANCE_SPAWN_EGG =
            egg("voilance", Fauna.VOILANCE, 0x1E3C78, 0x78F0FF);

    /**
     * These come after the eggs in field order, so they follow the eggs in TAB_ITEMS.
     */
    public static final DeferredItem<Item> RAW_ORICHALCUM = simple("raw_orichalcum");
    public static final DeferredItem<Item> ORICHALCUM_INGOT = simple("orichalcum_ingot");
    public static final DeferredItem<Item> CALMET_SHARD = simple("calmet_shard");

    public static final DeferredItem<ObeliskLocatorItem> OBELISK_LOCATOR = add(
            ITEMS.register("obelisk_locator", () -> new ObeliskLocatorItem(new Item.Properties().stacksTo(1))));

    /**
     * keys registers its items as soon as it is called, so the keys take their place in TAB_ITEMS
     * here, between the locator and QUANTUM_KEY.
     */
    public static final List<DeferredItem<InterdimensionalKeyItem>> INTERDIMENSIONAL_KEYS = keys();
    /**
     * QUANTUM_KEY is kept apart from the numbered key list but, like those keys, stacks to one and
     * is fire resistant.
     */
    public static final DeferredItem<QuantumKeyItem> QUANTUM_KEY = add(ITEMS.register(
            "quantum_key", () -> new QuantumKeyItem(new Item.Properties().stacksTo(1).fireResistant())));

    public static final DeferredItem<Item> ARCENIEL_SHARD = simple("arceniel_shard");
    public static final DeferredItem<Item> RAW_DENSUS = simple("raw_densus");
    public static final DeferredItem<Item> DENSUS_INGOT = simple("densus_ingot");

    /**
     * createAttributes adds the given speed to the player's base of 4, so this pickaxe swings 4 −
     * 2.8 = 1.2 times per second. The damage bonus of 1 is added to the tier's own bonus.
     */
    public static final DeferredItem<PickaxeItem> ARCENIEL_PICKAXE = add(ITEMS.register(
            "arceniel_pickaxe",
            () -> new PickaxeItem(DratalioTiers.ARCENIEL, new Item.Properties().attributes(
                    SwordItem.createAttributes(DratalioTiers.ARCENIEL, 1, -2.8f)))));
    /**
     * The drill swings 4 − 3.0 = 1.0 times per second and, like the other Densus gear, is fire
     * resistant.
     */
    public static final DeferredItem<DensusDrillItem> DENSUS_DRILL = add(ITEMS.register(
            "densus_drill",
            () -> new DensusDrillItem(DratalioTiers.DENSUS, new Item.Properties().fireResistant().attributes(
                    SwordItem.createAttributes(DratalioTiers.DENSUS, 1, -3.0f)))));
    /**
     * The blade uses the Arceniel tier with a damage bonus of 3 and a speed of 4 − 2.4 = 1.6.
     */
    public static final DeferredItem<PlasmaBladeItem> PLASMA_BLADE = add(ITEMS.register(
            "plasma_blade",
            () -> new PlasmaBladeItem(DratalioTiers.ARCENIEL, new Item.Properties().attributes(
                    SwordItem.createAttributes(DratalioTiers.ARCENIEL, 3, -2.4f)))));
    /**
     * durability(400) also limits the stack to one. The rifle has no tier and no attack
     * attributes.
     */
    public static final DeferredItem<PhotonRifleItem> PHOTON_RIFLE = add(ITEMS.register(
            "photon_rifle", () -> new PhotonRifleItem(new Item.Properties().durability(400))));
    /**
     * The hammer trades speed for damage, with a bonus of 6 and a speed of 4 − 3.2 = 0.8.
     */
    public static final DeferredItem<GravityHammerItem> GRAVITY_HAMMER = add(ITEMS.register(
            "gravity_hammer",
            () -> new GravityHammerItem(DratalioTiers.DENSUS, new Item.Properties().fireResistant().attributes(
                    SwordItem.createAttributes(DratalioTiers.DENSUS, 6, -3.2f)))));
    public static final DeferredItem<GrapplingHookItem> GRAPPLING_HOOK = add(ITEMS.register(
            "grappling_hook",
            () -> new GrapplingHookItem(new Item.Properties().durability(320))));

    /**
     * plates registers twelve items at this point, three per metal.
     */
    public static final List<DeferredItem<Item>> PLATES = plates();

    public static final DeferredItem<Item> CORE = simple("core");
    public static final DeferredItem<Item> PROTON_CHARGED_CORE = simple("proton_charged_core");
    public static final DeferredItem<Item> PROTON_OVERCHARGED_CORE = simple("proton_overcharged_core");
    public static final DeferredItem<Item> LIMIT_MASS_CORE = simple("limit_mass_core");

    /**
     * Tiers 1 to 3 become ids transmuter_1 to transmuter_3, with the tier passed to
     * TransmuterItem.
     */
    public static final DeferredItem<TransmuterItem> TRANSMUTER_1 = transmuter(1);
    public static final DeferredItem<TransmuterItem> TRANSMUTER_2 = transmuter(2);
    public static final DeferredItem<TransmuterItem> TRANSMUTER_3 = transmuter(3);

    public static final DeferredItem<Item> TERMINAL_RADAR_MODULE = simple("terminal_radar_module");
    public static final DeferredItem<Item> TERMINAL_COLOR_MODULE = simple("terminal_color_module");
    public static final DeferredItem<Item> STELLAR_BASE_MODULE = simple("stellar_base_module");

    public static final DeferredItem<CodexItem> CODEX = add(ITEMS.register(
            "codex", () -> new CodexItem(new Item.Properties().stacksTo(1))));

    /**
     * No instances are made; the class only holds static registrations.
     */
    private DratalioItems() {
    }

    /**
     * Durability is the vanilla per-slot base times 18, so boots get 13 × 18 = 234. Setting
     * durability also forces a stack size of one.
     */
    private static DeferredItem<SpaceSuitItem> suit(String name, ArmorItem.Type type) {
        return add(ITEMS.register(
                name,
                () -> new SpaceSuitItem(
                        SPACE_SUIT_MATERIAL,
                        type,
                        new Item.Properties().durability(type.getDurability(18)))));
    }

    /**
     * Returns a holder whose material is built only when the registry event runs. BODY reuses the
     * chest value, and the texture layer id equals the material name.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> suitMaterial(
            String name, int boots, int legs, int chest, int helmet, int enchantability,
            Holder<SoundEvent> equipSound, java.util.function.Supplier<Ingredient> repairIngredient,
            float toughness, float knockback) {
        return MATERIALS.register(name, () -> new ArmorMaterial(
                Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                    map.put(ArmorItem.Type.BOOTS, boots);
                    map.put(ArmorItem.Type.LEGGINGS, legs);
                    map.put(ArmorItem.Type.CHESTPLATE, chest);
                    map.put(ArmorItem.Type.HELMET, helmet);
                    map.put(ArmorItem.Type.BODY, chest);
                }),
                enchantability, equipSound, repairIngredient,
                List.of(new ArmorMaterial.Layer(Dratalio.id(name))), toughness, knockback));
    }

    /**
     * props is built eagerly and captured by the supplier. fireResistant sets a flag on that same
     * Properties object and returns it, so the ternary picks either the flagged builder or the
     * plain one. Each call builds its own props, so no two items share one.
     */
    private static DeferredItem<SpaceSuitItem> suit(
            String name, ArmorItem.Type type,
            DeferredHolder<ArmorMaterial, ArmorMaterial> material, int baseDurability, boolean fireproof) {
        Item.Properties props = new Item.Properties().durability(type.getDurability(baseDurability));
        return add(ITEMS.register(
                name,
                () -> new SpaceSuitItem(material, type, fireproof ? props.fireResistant() : props)));
    }

    /**
     * The tier is appended to the id and also captured for the item's constructor.
     */
    private static DeferredItem<OreDetectorItem> detector(int tier) {
        return add(ITEMS.register("ore_detector_" + tier, () -> new OreDetectorItem(tier, new Item.Properties().stacksTo(1))));
    }

    private static DeferredItem<SuitModuleItem> module(String name, Hazard hazard) {
        return add(ITEMS.register(name, () -> new SuitModuleItem(hazard, new Item.Properties().stacksTo(1))));
    }

    private static DeferredItem<DeferredSpawnEggItem> egg(String name, Supplier<? extends EntityType<? extends Mob>> type, int bg, int fg) {
        return add(ITEMS.register(name + "_spawn_egg",
                () -> new DeferredSpawnEggItem(type, bg, fg, new Item.Properties())));
    }

    /**
     * i changes on each pass, so it is copied into the effectively final index before the lambda
     * captures it. Ids run from interdimensional_key_1 up to KEY_COUNT, and each item's index
     * matches its id suffix. A KEY_COUNT of zero or less registers nothing and returns an empty
     * list.
     */
    private static List<DeferredItem<InterdimensionalKeyItem>> keys() {
        List<DeferredItem<InterdimensionalKeyItem>> out = new ArrayList<>();
        for (int i = 1; i <= Obelisks.KEY_COUNT; i++) {
            int index = i;
            out.add(add(ITEMS.register(
                    "interdimensional_key_" + i,
                    () -> new InterdimensionalKeyItem(index, new Item.Properties().stacksTo(1).fireResistant()))));
        }
        // List.copyOf returns an unmodifiable list, so the public INTERDIMENSIONAL_KEYS field
        // cannot be changed through the list.
        return List.copyOf(out);
    }

    private static List<DeferredItem<Item>> plates() {
        List<DeferredItem<Item>> out = new ArrayList<>();
        // Metal is the outer loop, so ids run feramium_plate_1, feramium_plate_2,
        // feramium_plate_3, then orichalcum_plate_1, and so on up to densus_plate_3.
        for (String metal : List.of("feramium", "orichalcum", "neutron_matter", "densus")) {
            for (int k = 1; k <= 3; k++) {
                out.add(simple(metal + "_plate_" + k));
            }
        }
        // This is the same unmodifiable copy as in keys. Each plate is already in TAB_ITEMS
        // because simple calls add.
        return List.copyOf(out);
    }

    private static DeferredItem<TransmuterItem> transmuter(int tier) {
        return add(ITEMS.register("transmuter_" + tier, () -> new TransmuterItem(tier, new Item.Properties().stacksTo(1))));
    }

    /**
     * registerSimpleItem builds a plain Item with these properties when the item register fires.
     */
    private static DeferredItem<Item> simple(String name) {
        return add(ITEMS.registerSimpleItem(name, new Item.Properties()));
    }

    /**
     * Every registration in this class is wrapped in add, so TAB_ITEMS holds each item once, in
     * static-initialization order. This works only because TAB_ITEMS is declared above every field
     * that calls add, so it is already assigned when they run.
     */
    private static <T extends Item> DeferredItem<T> add(DeferredItem<T> item) {
        TAB_ITEMS.add(item);
        return item;
    }

    /** Every item registered through this class, for the creative tab. */
    public static List<DeferredItem<?>> tabItems() {
        // Returns the same list that add fills, not a copy. It is complete once the class has
        // finished static initialization.
        return TAB_ITEMS;
    }

    public static void register(IEventBus modBus) {
        // Each alias maps an old id from Renames to its new id in the dratalio namespace, so data
        // saved under an old name resolves to the new entry. Aliases are added before the
        // registers are attached to the bus.
        Renames.ITEMS.forEach((from, to)
                -> ITEMS.addAlias(Dratalio.id(from), Dratalio.id(to)));
        Renames.ARMOR.forEach((from, to)
                -> MATERIALS.addAlias(Dratalio.id(from), Dratalio.id(to)));
        // Each register only subscribes to the mod bus here, and the suppliers above run later,
        // when the registry events fire.
        COMPONENTS.register(modBus);
        MATERIALS.register(modBus);
        ITEMS.register(modBus);
    }
}
