/*
 * Registers the mod's custom worldgen features and the one placement modifier type under the
 * "dratalio" namespace. Each holder wraps a supplier that builds the feature or type with its
 * configuration codec. None of the holders resolves until register has attached both deferred
 * registers to the mod event bus and the registry event has run. The obelisk feature takes no
 * configuration, so it uses the stock empty configuration codec.
 */
package dev.dratalio.worldgen.feature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom worldgen features and placement modifiers. */
public final class DratalioFeatures {
	/**
	 * Only static members exist here, so the class is never instantiated.
	 */
	private DratalioFeatures() {
	}

	/**
	 * Both registers use the "dratalio" namespace, so ids resolve as dratalio:<name>.
	 */
	private static final DeferredRegister<Feature<?>> FEATURES =
		DeferredRegister.create(Registries.FEATURE, "dratalio");
	private static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS =
		DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "dratalio");

	public static final DeferredHolder<Feature<?>, BoulderFeature> BOULDER =
		FEATURES.register("boulder", () -> new BoulderFeature(BoulderFeature.Config.CODEC));
	public static final DeferredHolder<Feature<?>, SpireFeature> SPIRE =
		FEATURES.register("spire", () -> new SpireFeature(SpireFeature.Config.CODEC));
	public static final DeferredHolder<Feature<?>, PoolFeature> POOL =
		FEATURES.register("pool", () -> new PoolFeature(PoolFeature.Config.CODEC));
	public static final DeferredHolder<Feature<?>, GiantFungusFeature> GIANT_FUNGUS =
		FEATURES.register("giant_fungus", () -> new GiantFungusFeature(GiantFungusFeature.Config.CODEC));
	public static final DeferredHolder<Feature<?>, RootArchFeature> ROOT_ARCH =
		FEATURES.register("root_arch", () -> new RootArchFeature(RootArchFeature.Config.CODEC));
	public static final DeferredHolder<Feature<?>, AbyssSpikeFeature> ABYSS_SPIKE =
		FEATURES.register("abyss_spike", () -> new AbyssSpikeFeature(AbyssSpikeFeature.Config.CODEC));
	public static final DeferredHolder<Feature<?>, AlienTreeFeature> ALIEN_TREE =
		FEATURES.register("alien_tree", () -> new AlienTreeFeature(AlienTreeFeature.Config.CODEC));
	public static final DeferredHolder<Feature<?>, ObeliskFeature> OBELISK =
		FEATURES.register("obelisk", () -> new ObeliskFeature(NoneFeatureConfiguration.CODEC));
	/**
	 * The outer lambda is the deferred supplier and the inner one implements PlacementModifierType
	 * by returning the codec. Sharing the "obelisk" name with the feature causes no clash because
	 * the two live in separate registries.
	 */
	public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<ObeliskPlacement>> OBELISK_PLACEMENT =
		PLACEMENTS.register("obelisk", () -> () -> ObeliskPlacement.CODEC);

	/**
	 * Must be given the mod event bus while the mod is being constructed, before registry events
	 * fire. Otherwise neither register is hooked up and every holder above stays unbound.
	 */
	public static void register(IEventBus modBus) {
		FEATURES.register(modBus);
		PLACEMENTS.register(modBus);
	}
}
