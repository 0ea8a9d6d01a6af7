/*
 * Collects the density-function codecs into one deferred register, which adds them to the game
 * registry once it is attached to the mod event bus.
 */
package dev.dratalio.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's density-function types.
 */
public final class DratalioWorldgen {

	/**
	 * Types register under the dratalio namespace, e.g. dratalio:cells.
	 */
	private static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_FUNCTIONS =
			DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "dratalio");

	static {
		// These run when the class first loads, which any call to register triggers, so all four
		// entries exist before the register is attached.
		DENSITY_FUNCTIONS.register("cells", () -> CellFeatures.MAP_CODEC);
		DENSITY_FUNCTIONS.register("dunes", () -> Dunes.MAP_CODEC);
		DENSITY_FUNCTIONS.register("cruise_lane", () -> CruiseLane.MAP_CODEC);
		DENSITY_FUNCTIONS.register("planet_clearance", () -> PlanetClearance.MAP_CODEC);
	}

	private DratalioWorldgen() {
	}

	/**
	 * Without this call the deferred entries are never added to the registry.
	 */
	public static void register(IEventBus modBus) {
		DENSITY_FUNCTIONS.register(modBus);
	}
}
