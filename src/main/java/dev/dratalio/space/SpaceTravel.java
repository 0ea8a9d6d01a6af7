package dev.dratalio.space;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.flight.FlightFxPayload;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.gameplay.Hazard;
import dev.dratalio.item.ThrusterModuleItem;
import dev.dratalio.jump.ShipLife;
import dev.dratalio.quantum.Quantum;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "dratalio")
public final class SpaceTravel {

	/** Marge autour des rayons d'entree/de lancement pour precharger les chunks. */
	private static final double PRELOAD_MARGIN = 500.0;

	private static final ResourceLocation GRAVITY_ID = Dratalio.id("planet_gravity");
	private static final ResourceLocation FALL_ID = Dratalio.id("planet_fall_damage");
	private static final ResourceLocation SAFE_FALL_ID = Dratalio.id("planet_safe_fall");

	private static final String FLIGHT_TAG = "dratalio_space_flight";
	private static final String ENTRY_TAG = "dratalio_atmo_entry";
	private static final String THRUSTER_TAG = "dratalio_thruster_drop";
	private static final String BOOST_TAG = "dratalio_thruster_boost";

	/** Hauteur au-dessus du sol a partir de laquelle le propulseur freine. */
	private static final double BOOST_HEIGHT = 28.0;

	private static final Map<UUID, Integer> COOLDOWN = new HashMap<>();

	/** Champ gravitationnel du navire : valeur lissee par joueur. */
	private static final Map<UUID, Double> SHIP_FIELD = new HashMap<>();
	/** Presence de gravite avec hysteresis autour du seuil. */
	private static final Map<UUID, Boolean> FIELD_GROUNDED = new HashMap<>();

	/** Portee du champ, en blocs du plancher. */
	private static final int FIELD_RANGE = 3;

	private SpaceTravel() {}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		updateShipField(player);
		applyGravity(player);
		applyFlight(player);
		applyEntryProtection(player);
		if (player.tickCount % 5 == 0) checkTransitions(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		COOLDOWN.remove(event.getEntity().getUUID());
		SHIP_FIELD.remove(event.getEntity().getUUID());
		FIELD_GROUNDED.remove(event.getEntity().getUUID());
	}

	/**
	 * Cible le champ selon la distance au plancher du navire, puis rapproche
	 * la valeur lissee. La presence de gravite a un seuil d'hysteresis.
	 */
	private static void updateShipField(ServerPlayer player) {
		UUID id = player.getUUID();
		if (!inSpace(player.level().dimension())) {
			SHIP_FIELD.remove(id);
			FIELD_GROUNDED.remove(id);
			return;
		}
		// The distance is measured with FIELD_RANGE as the limit. 0 means touching the floor, and
		// anything above FIELD_RANGE means out of range.
		int r = ShipLife.insideDistance(player, FIELD_RANGE);
		// Plein au contact du plancher, decroissance quadratique jusqu'a la portee.
		double target = r == 0 ? 1.0 : r > FIELD_RANGE ? 0.0
				: Math.pow(1.0 - (r - 1) / (double) FIELD_RANGE, 2.0);
		Double cur = SHIP_FIELD.get(id);
		// This is exponential smoothing: each tick the value moves 15% of the remaining gap, and
		// the first tick takes the target directly. For example, going from 1.0 to a target of 0
		// gives 0.85, then about 0.72.
		double f = cur == null
				? target : cur + (target - cur) * 0.15;
		// The value snaps to the target once it is within 0.01, so it settles at exactly 0 or 1
		// instead of approaching forever.
		if (Math.abs(target - f) < 0.01) f = target;
		SHIP_FIELD.put(id, f);
		// With no earlier state, the starting guess uses 0.3, which sits between the two
		// hysteresis thresholds.
		boolean grounded = FIELD_GROUNDED.getOrDefault(id, f > 0.3);
		// Hysteresis : on quitte le sol sous 0,25, on y revient au-dessus de 0,4.
		grounded = grounded ? f >= 0.25 : f > 0.4;
		FIELD_GROUNDED.put(id, grounded);
	}

	/** Champ gravitationnel (1 a bord, 0 en vol libre). */
	private static double shipField(ServerPlayer player) {
		if (!Config.GRAVITY_FADE.get())
			return ShipLife.aboard(player) ? 1.0 : 0.0;
		return SHIP_FIELD.getOrDefault(player.getUUID(),
				ShipLife.aboard(player) ? 1.0 : 0.0);
	}

	/** Le joueur marche-t-il dans le champ du navire (pas de vol libre). */
	private static boolean grounded(ServerPlayer player) {
		if (!Config.GRAVITY_FADE.get()) return ShipLife.aboard(player);
		Boolean g = FIELD_GROUNDED.get(player.getUUID());
		return g != null ? g : ShipLife.aboard(player);
	}

	/** Pas de degats de chute hors du monde dans l'espace. */
	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)
				&& inSpace(event.getEntity().level().dimension()))
			event.setCanceled(true);
	}

	public static boolean inSpace(ResourceKey<Level> dim) {
		return Planets.systemBySpace(dim) != null;
	}

	/** Applique la gravite et les degats de chute selon le monde courant. */
	private static void applyGravity(ServerPlayer player) {
		ResourceKey<Level> dim = player.level().dimension();
		Optional<PlanetDef> planet = Planets.byDimension(dim);
		double g;
		if (planet.isPresent()) {
			g = planet.get().gravity();
		} else if (inSpace(dim)) {
			// Dans l'espace : champ du navire, zero en vol libre.
			g = shipField(player);
		} else {
			g = 1.0; // dimension hors Dratalio : gravite vanilla
		}
		// Navire gele : rien ne pese.
		if (ShipFlight.frozen(player)) {
			g = 0;
			player.setDeltaMovement(Vec3.ZERO);
			player.fallDistance = 0;
		}
		// Protection contre la gravite : l'exces au-dela de 1 est reduit a 30 %.
		if (g > 1 && Hazard.GRAVITY.isProtected(player))
			g = 1 + (g - 1) * 0.3;

		// ADD_MULTIPLIED_TOTAL with g - 1 multiplies gravity by g. For example, g = 0.4 gives an
		// amount of -0.6, and g = 1 removes the modifier.
		modifier(player, Attributes.GRAVITY, GRAVITY_ID, g - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

		// Degats de chute proportionnels a la gravite (plafonnes a 1).
		double low = Math.max(0.05, Math.min(1.0, g));
		modifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID, low - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

		// Petite gravite : le joueur se soucie moins de ses chutes.
		modifier(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID, Math.min(200, 3 / low - 3), AttributeModifier.Operation.ADD_VALUE);
	}

	private static void modifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
		AttributeInstance inst = player.getAttribute(attribute);
		if (inst == null) return;
		AttributeModifier current = inst.getModifier(id);
		// An amount near zero means no modifier, so any existing one is removed rather than kept
		// at 0.
		if (Math.abs(amount) < 1.0e-6) {
			if (current != null) inst.removeModifier(id);
			return;
		}
		// The modifier is only replaced when the value has actually changed, so a steady value
		// does not cause an update every tick.
		if (current == null || Math.abs(current.amount() - amount) > 1.0e-6)
			inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
	}

	/** Vol libre dans l'espace (vitesse reglable via Config, vanilla : 0.05). */
	private static void applyFlight(ServerPlayer player) {
		// Vol libre hors du champ du navire, en survie seulement.
		boolean inSpace = inSpace(player.level().dimension())
				&& !grounded(player);
		boolean survival = !player.isCreative() && !player.isSpectator();
		CompoundTag data = player.getPersistentData();
		Abilities ab = player.getAbilities();
		if (inSpace && survival) {
			boolean changed = false;
			// Module propulseur equipe : vitesse dediee.
			float speed = (ThrusterModuleItem.equipped(player)
					? Config.THRUSTER_FLIGHT_SPEED : Config.SPACE_FLIGHT_SPEED).get().floatValue();
			if (!ab.mayfly) { ab.mayfly = true; changed = true; }
			if (!ab.flying) { ab.flying = true; changed = true; }
			if (ab.getFlyingSpeed() != speed) { ab.setFlyingSpeed(speed); changed = true; }
			// This marker lets the else branch revoke flight only from players this code granted
			// it to, and not from players who got flight some other way.
			data.putBoolean(FLIGHT_TAG, true);
			if (changed) player.onUpdateAbilities();
		} else if (data.getBoolean(FLIGHT_TAG)) {
			data.remove(FLIGHT_TAG);
			// Creative and spectator players keep mayfly and flying. Only the flying speed is
			// reset.
			if (survival) {
				ab.mayfly = false;
				ab.flying = false;
			}
			ab.setFlyingSpeed(0.05f);
			player.onUpdateAbilities();
		}
	}

	/**
	 * Entree dans l'atmosphere : chute lente sans propulseur, freinage avec.
	 * Tout est retire a l'arrivee au sol ou dans l'eau.
	 */
	private static void applyEntryProtection(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.getBoolean(ENTRY_TAG)) return;
		// Touching ground or water ends the entry: the slow fall and all three entry markers are
		// cleared together.
		if (player.onGround() || player.isInWater()) {
			player.removeEffect(MobEffects.SLOW_FALLING);
			data.remove(ENTRY_TAG);
			data.remove(THRUSTER_TAG);
			data.remove(BOOST_TAG);
			return;
		}
		// Propulseur : freinage actif pres du sol.
		if (data.getBoolean(THRUSTER_TAG)) thrusterBrake(player, data);
	}

	/**
	 * Propulseur : sous BOOST_HEIGHT blocs du sol, descente freinee d'autant
	 * plus lente qu'on est proche, avec son, effet HUD et particules.
	 */
	private static void thrusterBrake(ServerPlayer player, CompoundTag data) {
		ServerLevel level = player.serverLevel();
		int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
				player.blockPosition().getX(), player.blockPosition().getZ());
		double above = player.getY() - ground;
		// A column with no blocks reports a ground height at the minimum build height, and in that
		// case no braking happens over the void.
		if (above > BOOST_HEIGHT || ground <= level.getMinBuildHeight()) return;

		// BOOST_TAG makes the sound and HUD effect fire once per descent. It is cleared only on
		// landing.
		if (!data.getBoolean(BOOST_TAG)) {
			data.putBoolean(BOOST_TAG, true);
			level.playSound(null, player.blockPosition(),
					SoundEvents.FIREWORK_ROCKET_LAUNCH,
					SoundSource.PLAYERS, 1.6f, 0.7f);
			PacketDistributor.sendToPlayer(player,
					new FlightFxPayload("landing", 20));
		}

		// The descent speed shrinks with height above ground. At 28 blocks it is -2.8 per tick, at
		// 5 blocks -0.5, and it never drops below -0.08.
		double vy = -Math.max(0.08, above * 0.1);
		Vec3 v = player.getDeltaMovement();
		player.setDeltaMovement(new Vec3(v.x * 0.6, vy, v.z * 0.6));
		// hurtMarked makes the server push the new velocity to the client. Without it, the
		// client-side motion would override the braking.
		player.hurtMarked = true;
		player.fallDistance = 0;

		level.sendParticles(ParticleTypes.FLAME,
				player.getX(), player.getY() - 0.2, player.getZ(), 5, 0.15, 0.05, 0.15, 0.03);
		level.sendParticles(ParticleTypes.CLOUD,
				player.getX(), player.getY() - 0.4, player.getZ(), 2, 0.2, 0.05, 0.2, 0.01);
	}

	// -- Detection des transitions -----------------------------------------

	private static void checkTransitions(ServerPlayer player) {
		Integer until = COOLDOWN.get(player.getUUID());
		// While the cooldown from a teleport or a failure is running, no transition is checked,
		// which stops the player from bouncing between dimensions.
		if (until != null && player.server.getTickCount() < until) return;

		ResourceKey<Level> dim = player.level().dimension();
		StarSystemDef system = Planets.systemBySpace(dim);
		if (system != null) {
			Vec3 pos = player.position();
			// Etoile trop proche : combustion (sauf trou noir).
			if (!system.blackHole()
					&& pos.distanceTo(system.starPos()) < system.starRadius() * 1.1) {
				player.igniteForSeconds(6);
				player.hurt(player.damageSources().inFire(), 4.0f);
				return;
			}
			for (PlanetDef planet : Planets.inSystem(system.index())) {
				Vec3 off = pos.subtract(planet.spacePos());
				double dist = off.length();
				// Chargement des chunks a l'avance, recalcule chaque seconde.
				if (dist <= planet.entryRadius() + PRELOAD_MARGIN && player.tickCount % 20 == 0) {
					double[] xz = planet.surfaceFromDirection(off, Config.SURFACE_SCALE.get());
					Preload.around(player.server.getLevel(planet.dimension()), xz[0], xz[1], player.getUUID());
				}
				if (dist <= planet.entryRadius()) {
					double[] xz = planet.surfaceFromDirection(off, Config.SURFACE_SCALE.get());
					dropIntoPlanet(player, planet, xz[0], xz[1], player.getLookAngle());
					// Only the first planet within entry range is handled, and the remaining
					// planets are not checked on this pass.
					return;
				}
			}
			return;
		}

		Planets.byDimension(dim).ifPresent(planet -> {
			if (player.getY() > Config.LAUNCH_ALTITUDE.get()) {
				launchToSpace(player, planet);
			} else if (player.getY() > Config.LAUNCH_ALTITUDE.get() - PRELOAD_MARGIN
					&& player.tickCount % 20 == 0) {
				preloadLaunch(player, planet);
			}
		});
	}

	/** Precharge le point d'arrivee dans l'espace avant le lancement. */
	public static void preloadLaunch(ServerPlayer player, PlanetDef planet) {
		StarSystemDef system = Planets.SYSTEMS.get(planet.system());
		ServerLevel target = player.server.getLevel(system.spaceDimension());
		Vec3 pos = planet.spacePos().add(planet.zenith(skyAngle(player.serverLevel()))
				.scale(planet.exitRadius())); // point a l'angle du ciel actuel
		Preload.around(target, pos.x, pos.z, player.getUUID());
	}

	/**
	 * Fait entrer le joueur dans l'atmosphere au-dessus de (x, z).
	 * Freinage au propulseur s'il est equipe, sinon chute lente.
	 *
	 * @return false si la dimension du monde n'est pas chargee
	 */
	public static boolean dropIntoPlanet(ServerPlayer player, PlanetDef planet, double x, double z) {
		return dropIntoPlanet(player, planet, x, z, null);
	}

	/** Altitude du point d'entree : 150 blocs sous l'altitude de lancement. */
	public static double arrivalAltitude() {
		return Config.LAUNCH_ALTITUDE.get() - 150.0;
	}

	/**
	 * Entree dans l'atmosphere : la direction du regard dans l'espace est
	 * traduite dans le ciel du monde d'arrivee (cf. PlanetDef.spaceToSky).
	 */
	public static boolean dropIntoPlanet(ServerPlayer player, PlanetDef planet, double x, double z, Vec3 spaceLook) {
		ServerLevel target = player.server.getLevel(planet.dimension());
		if (target == null) {
			player.sendSystemMessage(Component.literal("Dimension introuvable : "
					+ planet.dimension().location()));
			// A missing dimension puts a 200-tick cooldown in place so the error message does not
			// repeat every check.
			COOLDOWN.put(player.getUUID(), player.server.getTickCount() + 200);
			return false;
		}
		double y = arrivalAltitude();
		if (spaceLook != null) {
			Vec3 look = planet.spaceToSky(spaceLook, skyAngle(target));
			teleport(player, target, x, y, z, yawOf(look), pitchOf(look));
		} else {
			teleport(player, target, x, y, z);
		}
		// Sans propulseur, chute lente ; avec, freinage pres du sol.
		boolean thruster = ThrusterModuleItem.equipped(player);
		if (!thruster)
			player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20 * 240, 0, false, false, true));
		player.getPersistentData().putBoolean(ENTRY_TAG, true);
		if (thruster) player.getPersistentData().putBoolean(THRUSTER_TAG, true);
		else player.getPersistentData().remove(THRUSTER_TAG);
		player.displayClientMessage(Component.literal(
				"Entree dans l'atmosphere de " + planet.displayName()), true);
		return true;
	}

	/**
	 * Atterrissage direct au-dessus de (0, 0) de la dimension planete ;
	 * entree atmospherique si le sol y est trop bas.
	 *
	 * @return false si la dimension n'est pas chargee
	 */
	public static boolean landOnPlanet(ServerPlayer player, PlanetDef planet) {
		ServerLevel target = player.server.getLevel(planet.dimension());
		if (target == null) {
			player.sendSystemMessage(Component.literal("Dimension introuvable : "
					+ planet.dimension().location()));
			return false;
		}
		int y = target.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0);
		// A surface height below 20 at the origin is treated as no real ground, so the player
		// falls in through the atmosphere instead.
		if (y < 20) return dropIntoPlanet(player, planet, 0, 0); // vide : chute d'entree
		teleport(player, target, 0.5, y + 1, 0.5);
		return true;
	}

	/**
	 * Place le joueur dans l'espace au-dessus du point de surface (fromX, fromZ)
	 * d'une planete, au rayon de sortie.
	 *
	 * @return false si la dimension spatiale n'est pas chargee
	 */
	public static boolean placeInSpace(ServerPlayer player,
			PlanetDef planet, double fromX, double fromZ) {
		return placeInSpace(player, planet, fromX, fromZ, false);
	}

	/** Meme placement, regard optionnellement tourne vers la planete. */
	public static boolean placeInSpace(ServerPlayer player,
			PlanetDef planet, double fromX, double fromZ, boolean lookAtPlanet) {
		StarSystemDef system = Planets.SYSTEMS.get(planet.system());
		ServerLevel target = player.server.getLevel(system.spaceDimension());
		if (target == null) {
			player.sendSystemMessage(Component.literal("Dimension introuvable : "
					+ system.spaceDimension().location()));
			COOLDOWN.put(player.getUUID(), player.server.getTickCount() + 200);
			return false;
		}
		Vec3 dir = planet.directionFromSurface(fromX, fromZ,
				Config.SURFACE_SCALE.get());
		Vec3 pos = planet.spacePos().add(dir.scale(planet.exitRadius()));
		// A pocket is cleared around the destination before teleporting, so the player does not
		// arrive inside blocks.
		clearPocket(target, BlockPos.containing(pos));
		if (lookAtPlanet) {
			// Regard tourne vers la planete.
			Vec3 look = dir.reverse();
			teleport(player, target, pos.x, pos.y, pos.z, yawOf(look), pitchOf(look));
		} else teleport(player, target, pos.x, pos.y, pos.z);
		player.displayClientMessage(Component.literal(
				"Espace : systeme " + system.displayName()), true);
		return true;
	}

	/**
	 * Depart vers l'espace au zenith actuel de la planete, direction du
	 * regard conservee.
	 *
	 * @return false si la dimension n'est pas chargee
	 */
	public static boolean launchToSpace(ServerPlayer player, PlanetDef planet) {
		StarSystemDef system = Planets.SYSTEMS.get(planet.system());
		ServerLevel target = player.server.getLevel(system.spaceDimension());
		if (target == null) {
			player.sendSystemMessage(Component.literal("Dimension introuvable : "
					+ system.spaceDimension().location()));
			COOLDOWN.put(player.getUUID(), player.server.getTickCount() + 200);
			return false;
		}
		// Le regard dans le ciel est traduit en direction dans l'espace.
		double angle = skyAngle(player.serverLevel());
		Vec3 pos = planet.spacePos().add(planet.zenith(angle).scale(planet.exitRadius()));
		Vec3 look = planet.skyToSpace(player.getLookAngle(), angle);
		clearPocket(target, BlockPos.containing(pos));
		teleport(player, target, pos.x, pos.y, pos.z, yawOf(look), pitchOf(look));
		player.displayClientMessage(Component.literal(
				"Espace : systeme " + system.displayName()), true);
		return true;
	}

	/** Arrivee dans un systeme, loin de tout corps celeste, regard vers l'etoile. */
	public static boolean arriveInSystem(ServerPlayer player,
			StarSystemDef system) {
		return arriveAt(player, system, arrivalPoint(system, false));
	}

	/**
	 * Position d'arrivee sur l'axe -Z du systeme, repoussee au-dela des
	 * planetes trop proches (32 passes au plus).
	 */
	public static Vec3 arrivalPoint(StarSystemDef system, boolean buildable) {
		// The distance is at least 9000 blocks, or ten star radii if that is larger. Black holes
		// use their own distance instead.
		double dist = Math.max(system.starRadius() * 10, 9_000);
		if (system.blackHole())
			dist = Quantum.voidDistance(system);
		// Constructible : a plat et releve de 64 blocs. Sinon : legerement au-dessus de l'ecliptique.
		Vec3 dir = buildable ? new Vec3(0, 0, -1)
				: new Vec3(0, 0.25, -1).normalize();
		Vec3 lift = buildable ? new Vec3(0, 64.0, 0) : Vec3.ZERO;
		boolean moved = true;
		// This test ignores starPos, which is the origin. Each clash pushes the point out by twice
		// the exit radius plus 1000. The loop stops after 32 passes even if there is still
		// overlap.
		for (int i = 0; moved && i < 32; i++) {
			moved = false;
			for (PlanetDef p : Planets.inSystem(system.index())) {
				if (dir.scale(dist).add(lift).distanceTo(p.spacePos())
						< p.exitRadius() + 500) {
					dist += p.exitRadius() * 2 + 1_000;
					moved = true;
				}
			}
		}
		return system.starPos().add(dir.scale(dist)).add(lift);
	}

	/** Arrivee dans un systeme, regard vers son etoile. */
	public static boolean arriveAt(ServerPlayer player,
			StarSystemDef system, Vec3 pos) {
		Vec3 look = system.starPos().subtract(pos).normalize();
		return arriveAt(player, system, pos, yawOf(look), pitchOf(look));
	}

	/** Arrivee avec orientation explicite. */
	public static boolean arriveAt(ServerPlayer player, StarSystemDef system,
			Vec3 pos, float yaw, float pitch) {
		return arriveAt(player, system, pos, yaw, pitch, true);
	}

	/**
	 * @param clear true pour degager les blocs autour du point d'arrivee
	 */
	public static boolean arriveAt(ServerPlayer player, StarSystemDef system,
			Vec3 pos, float yaw, float pitch, boolean clear) {
		ServerLevel target = player.server.getLevel(system.spaceDimension());
		if (target == null) {
			player.sendSystemMessage(Component.literal("Dimension introuvable : "
					+ system.spaceDimension().location()));
			return false;
		}
		if (clear) clearPocket(target, BlockPos.containing(pos));
		teleport(player, target, pos.x, pos.y, pos.z, yaw, pitch);
		player.displayClientMessage(Component.literal(
				"Espace : systeme " + system.displayName()), true);
		return true;
	}

	/** Teleporte le joueur vers une position et une orientation donnees. */
	public static void transport(ServerPlayer player,
			ServerLevel target, Vec3 pos, float yaw, float pitch) {
		teleport(player, target, pos.x, pos.y, pos.z, yaw, pitch);
	}

	/** Angle du ciel, en radians, tire de l'heure du monde. */
	public static double skyAngle(ServerLevel level) {
		// getTimeOfDay returns a fraction of a full day, so one day maps to 2π radians.
		return level.getTimeOfDay(1.0f) * Math.PI * 2.0;
	}

	/** Composantes yaw/pitch vanilla d'un vecteur regard. */
	private static float yawOf(Vec3 look) {
		// atan2 is measured from +X. Subtracting 90 degrees gives yaw where 0 faces +Z, so a look
		// along +Z gives yaw 0.
		return (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90;
	}

	private static float pitchOf(Vec3 look) {
		// The sign is inverted because a positive pitch looks downward. For example, looking
		// straight up gives -90.
		return (float) -Math.toDegrees(Math.atan2(look.y,
				Math.sqrt(look.x * look.x + look.z * look.z)));
	}

	/** Degage un cube de 5 blocs autour du point d'arrivee. */
	private static void clearPocket(ServerLevel level, BlockPos center) {
		if (level.isOutsideBuildHeight(center)) return;
		for (int dx = -2; dx <= 2; dx++)
			for (int dy = -2; dy <= 2; dy++)
				for (int dz = -2; dz <= 2; dz++) {
					BlockPos bp = center.offset(dx, dy, dz);
					if (!level.getBlockState(bp).isAir())
						level.setBlock(bp, Blocks.AIR.defaultBlockState(), 2);
				}
	}

	/** Teleportation d'entite vers une autre dimension, proprement. */
	private static void teleport(ServerPlayer player, ServerLevel target, double x, double y, double z) {
		teleport(player, target, x, y, z, player.getYRot(), player.getXRot());
	}

	private static void teleport(ServerPlayer player, ServerLevel target, double x, double y, double z,
			float yaw, float pitch) {
		player.teleportTo(target, x, y, z, yaw, pitch);
		player.setDeltaMovement(Vec3.ZERO);
		player.hurtMarked = true;
		player.fallDistance = 0;
		// Every teleport starts a 100-tick cooldown that blocks new transitions, so an arrival
		// inside an entry radius does not bounce straight back.
		COOLDOWN.put(player.getUUID(), player.server.getTickCount() + 100);
	}
}
