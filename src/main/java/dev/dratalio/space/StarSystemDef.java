package dev.dratalio.space;

import dev.dratalio.Dratalio;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Definition d'un systeme stellaire. */
public record StarSystemDef(
		/** Index du systeme. */
		int index, String id,
		String displayName, /** Classe spectrale. */
		String starClass,
		/** Couleur de l'etoile. */
		int starColor,
		/** Rayon de l'etoile en blocs (combustion si trop proche). */
		double starRadius,
		/** true = systeme procedural. */
		boolean procedural,
		/** Position dans la galaxie. */
		Vec3 galaxyPos,
		/** Decor de nebuleuse du systeme. */
		float[] nebula,
		/** Direction de la nebuleuse. */
		float[] nebulaDir,
		/** Direction du voile galactique. */
		float[] galaxyDir,
		/** Systeme cache. */
		boolean hidden,
		/** Trou noir : pas de combustion de proximite. */
		boolean blackHole) {

	/** Dimension spatiale du systeme. */
	public ResourceKey<Level> spaceDimension() {
		// The dimension key comes from the system id with "space_" in front, so two systems
		// sharing an id would share the same dimension.
		return ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_" + id));
	}

	/**
	 * The star always sits at the origin of the space dimension, and the burn, arrival and look
	 * calculations depend on this.
	 */
	public Vec3 starPos() {
		return Vec3.ZERO;
	}
}
