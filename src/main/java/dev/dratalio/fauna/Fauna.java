/*
 * Defines the mod's creature entity types in a deferred register under the "dratalio" namespace,
 * gives each type an attribute set and installs one spawn-placement predicate per type. The static
 * holders stay empty until register() attaches the register to the mod bus, with old ids aliased
 * to new ones beforehand. The nested Events class then resolves each holder with get() when the
 * attribute-creation and spawn-placement events fire. It pairs each type with its attributes and
 * with a vanilla check or one of the private rule methods, each of which answers whether a spawn
 * attempt at a position may go ahead.
 */
package dev.dratalio.fauna;

import dev.dratalio.Renames;
import dev.dratalio.Dratalio;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every creature of the Dratalio ecosystem — its entity type, its attributes and its spawn rules. */
public final class Fauna {

  /**
   * All types below are created lazily under the "dratalio" namespace, only once this register is
   * attached to the mod bus in register().
   */
  private static final DeferredRegister<EntityType<?>> ENTITIES =
      DeferredRegister.create(Registries.ENTITY_TYPE, "dratalio");

  /**
   * Shares SandwormEntity with COLOSSAL_SANDWORM; here the two types differ only in size, tracking
   * range, attribute set and spawn predicate.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<SandwormEntity>> SANDWORM =
      ENTITIES.register("sandworm", () -> EntityType.Builder
          .<SandwormEntity>of(SandwormEntity::new, MobCategory.MONSTER)
          .sized(2.0F, 5.4F)
          .clientTrackingRange(10)
          .build("sandworm"));

  /**
   * The three predators are built through predator(), and VECERI is the only one of them made fire
   * immune.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<AlienPredatorEntity>> STRISANTINE =
      predator("strisantine", 1.3F, 0.8F, false);

  public static final DeferredHolder<EntityType<?>, EntityType<AlienPredatorEntity>> VECERI =
      predator("veceri", 0.9F, 0.8F, true);

  public static final DeferredHolder<EntityType<?>, EntityType<AlienPredatorEntity>> GAROULOU =
      predator("garoulou", 1.5F, 1.9F, false);

  /**
   * MARCHAPOD is in the CREATURE category and spawns under the plain vanilla
   * Mob::checkMobSpawnRules instead of a custom predicate.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<MarchapodEntity>> MARCHAPOD =
      ENTITIES.register("marchapod", () -> EntityType.Builder
          .<MarchapodEntity>of(MarchapodEntity::new, MobCategory.CREATURE)
          .sized(1.2F, 1.4F)
          .clientTrackingRange(10)
          .build("marchapod"));

  /**
   * TRANSLUCENT_ANGEL, LUMINEAUSE and VOILANCE share AlienFlyerEntity but differ in category
   * (CREATURE versus AMBIENT), size, tracking range and spawn predicate.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<AlienFlyerEntity>> TRANSLUCENT_ANGEL =
      ENTITIES.register("translucent_angel", () -> EntityType.Builder
          .<AlienFlyerEntity>of(AlienFlyerEntity::new, MobCategory.CREATURE)
          .sized(1.0F, 1.4F)
          .clientTrackingRange(10)
          .build("translucent_angel"));

  public static final DeferredHolder<EntityType<?>, EntityType<AlienFlyerEntity>> LUMINEAUSE =
      ENTITIES.register("lumineause", () -> EntityType.Builder
          .<AlienFlyerEntity>of(AlienFlyerEntity::new, MobCategory.AMBIENT)
          .sized(0.6F, 0.4F)
          .clientTrackingRange(8)
          .build("lumineause"));

  /**
   * WATER_AMBIENT category, with the shortest tracking range in this class at 4.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<AbyssalLanternEntity>> ABYSSAL_LANTERN =
      ENTITIES.register("abyssal_lantern", () -> EntityType.Builder
          .<AbyssalLanternEntity>of(AbyssalLanternEntity::new, MobCategory.WATER_AMBIENT)
          .sized(0.6F, 0.5F)
          .clientTrackingRange(4)
          .build("abyssal_lantern"));

  public static final DeferredHolder<EntityType<?>, EntityType<SliaplasmeEntity>> SLIAPLASME =
      ENTITIES.register("sliaplasme", () -> EntityType.Builder
          .<SliaplasmeEntity>of(SliaplasmeEntity::new, MobCategory.MONSTER)
          .sized(0.52F, 0.52F)
          .clientTrackingRange(10)
          .build("sliaplasme"));

  public static final DeferredHolder<EntityType<?>, EntityType<LongtongEntity>> LONGTONG =
      ENTITIES.register("longtong", () -> EntityType.Builder
          .<LongtongEntity>of(LongtongEntity::new, MobCategory.MONSTER)
          .sized(2.6F, 0.9F)
          .clientTrackingRange(10)
          .build("longtong"));

  public static final DeferredHolder<EntityType<?>, EntityType<SandwormEntity>> COLOSSAL_SANDWORM =
      ENTITIES.register("colossal_sandworm", () -> EntityType.Builder
          .<SandwormEntity>of(SandwormEntity::new, MobCategory.MONSTER)
          .sized(6.5F, 18.0F)
          .clientTrackingRange(16)
          .build("colossal_sandworm"));

  /**
   * Built directly rather than through predator(), yet it is fire immune and later spawns under
   * predatorRules just like the predators.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<MachepierreEntity>> MACHEPIERRE =
      ENTITIES.register("machepierre", () -> EntityType.Builder
          .<MachepierreEntity>of(MachepierreEntity::new, MobCategory.MONSTER)
          .sized(1.4F, 0.7F)
          .fireImmune()
          .clientTrackingRange(8)
          .build("machepierre"));

  public static final DeferredHolder<EntityType<?>, EntityType<AlienFlyerEntity>> VOILANCE =
      ENTITIES.register("voilance", () -> EntityType.Builder
          .<AlienFlyerEntity>of(AlienFlyerEntity::new, MobCategory.AMBIENT)
          .sized(3.2F, 0.6F)
          .clientTrackingRange(12)
          .build("voilance"));

  private Fauna() {
  }

  /**
   * Every type from this helper is a MONSTER with tracking range 8; width, height and fireImmune
   * are captured by the supplier and read only when the register fires.
   */
  private static DeferredHolder<EntityType<?>, EntityType<AlienPredatorEntity>> predator(
      String path, float width, float height, boolean fireImmune) {
    return ENTITIES.register(path, () -> {
      EntityType.Builder<AlienPredatorEntity> builder =
          EntityType.Builder.<AlienPredatorEntity>of(AlienPredatorEntity::new,
                  MobCategory.MONSTER)
              .sized(width, height)
              .clientTrackingRange(8);
      // Nothing else depends on fireImmune here.
      if (fireImmune) {
        // Reassigning keeps the builder returned by fireImmune() so that build() below works on
        // it.
        builder = builder.fireImmune();
      }
      return builder.build(path);
    });
  }

  /**
   * Must run before the registry events fire; otherwise no holder is bound and every get() in
   * Events fails.
   */
  public static void register(IEventBus modBus) {
    // Aliases are added before the register is attached, so a lookup of an old id from Renames
    // resolves to the renamed entity type.
    Renames.ENTITIES.forEach((oldName, newName) -> ENTITIES.addAlias(
        Dratalio.id(oldName), Dratalio.id(newName)));
    ENTITIES.register(modBus);
  }

  /** Resolves a vanilla sound by id. */
  static SoundEvent sound(String path) {
    // The path is always placed under the minecraft namespace, so it must be given without one;
    // characters not allowed in a resource location make parse throw.
    return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("minecraft:" + path));
  }

  /**
   * Natural spawns favour darkness: where the raw brightness is above 7, only one try in twelve
   * succeeds.
   */
  private static boolean predatorRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
      MobSpawnType reason, BlockPos pos, RandomSource random) {
    // Vanilla base check that ignores light; the bias toward darkness is applied afterwards and
    // only to natural spawns.
    if (!Monster.checkAnyLightMonsterSpawnRules(type, level, reason, pos, random)) {
      return false;
    }
    // Example: a natural attempt at raw brightness 12 passes only when nextInt(12) returns 0, so 1
    // in 12; at brightness 7 or below, or for any non-natural reason, it always passes.
    return reason != MobSpawnType.NATURAL || level.getRawBrightness(pos, 0) <= 7
        || random.nextInt(12) == 0;
  }

  /**
   * Natural and world-generation spawns need sand below, succeed one try in twenty and never
   * within 96 blocks of another sandworm.
   */
  private static boolean sandwormRules(EntityType<SandwormEntity> type, ServerLevelAccessor level,
      MobSpawnType reason, BlockPos pos, RandomSource random) {
    if (!Monster.checkAnyLightMonsterSpawnRules(type, level, reason, pos, random)) {
      return false;
    }
    // Only natural and chunk-generation attempts face the sand, rarity and spacing tests; other
    // reasons pass once the base check does.
    if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
      // The cheap block and random tests run first, so the entity search below happens only on the
      // one-in-twenty attempt that stands on sand.
      if (!level.getBlockState(pos.below()).is(net.minecraft.tags.BlockTags.SAND)
          || random.nextInt(20) != 0) {
        return false;
      }
      // AABB(pos) is the one-block cube, and inflating it by 96 on every side gives a box 193
      // blocks across; colossal worms count too, because they share the class.
      return level.getEntitiesOfClass(SandwormEntity.class,
          new net.minecraft.world.phys.AABB(pos).inflate(96.0)).isEmpty();
    }
    return true;
  }

  /** Flyers only need an air block at the spawn position. */
  private static boolean flyerRules(EntityType<AlienFlyerEntity> type, ServerLevelAccessor level,
      MobSpawnType reason, BlockPos pos, RandomSource random) {
    // Ignores the spawn reason, light and difficulty entirely; NO_RESTRICTIONS placement leaves
    // this air test as the only condition.
    return level.getBlockState(pos).isAir();
  }

  /**
   * Never on peaceful; natural spawns favour darkness, with one try in eight succeeding where the
   * raw brightness is above 7.
   */
  private static boolean sliaplasmeRules(EntityType<SliaplasmeEntity> type,
      ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
    // Uses the general mob check rather than the monster light check, so light never blocks
    // outright and only lowers the odds below.
    if (level.getDifficulty() == Difficulty.PEACEFUL
        || !Mob.checkMobSpawnRules(type, level, reason, pos, random)) {
      return false;
    }
    // Example: a natural attempt at raw brightness 10 passes only when nextInt(8) returns 0, so 1
    // in 8, which is more lenient than the predators' 1 in 12.
    return reason != MobSpawnType.NATURAL || level.getRawBrightness(pos, 0) <= 7
        || random.nextInt(8) == 0;
  }

  /** Never on peaceful; natural spawns need open air under the sky and succeed one try in three. */
  private static boolean longtongRules(EntityType<LongtongEntity> type, ServerLevelAccessor level,
      MobSpawnType reason, BlockPos pos, RandomSource random) {
    if (level.getDifficulty() == Difficulty.PEACEFUL) {
      return false;
    }
    // Any non-natural reason is allowed outright as long as the difficulty is not peaceful.
    if (reason != MobSpawnType.NATURAL) {
      return true;
    }
    // No floor or light check is made here; the air and sky tests fully replace them for this
    // NO_RESTRICTIONS placement.
    return level.getBlockState(pos).isAir()
        && level.canSeeSky(pos)
        && random.nextInt(3) == 0;
  }

  /**
   * Natural and world-generation spawns need sand below and succeed one try in three hundred, only
   * with no colossal worm within 512 blocks and no sandworm at all within 128 blocks.
   */
  private static boolean colossalRules(EntityType<SandwormEntity> type, ServerLevelAccessor level,
      MobSpawnType reason, BlockPos pos, RandomSource random) {
    if (!Monster.checkAnyLightMonsterSpawnRules(type, level, reason, pos, random)) {
      return false;
    }
    if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
      // Sand below and a 1-in-300 roll come first, so the two entity searches run only on rare
      // qualifying attempts.
      if (!level.getBlockState(pos.below()).is(net.minecraft.tags.BlockTags.SAND)
          || random.nextInt(300) != 0) {
        return false;
      }
      // The first search is filtered by SandwormEntity::colossal over a box 1025 blocks across;
      // the second is unfiltered over a box 257 blocks across, so any sandworm that close blocks
      // the spawn.
      return level.getEntitiesOfClass(SandwormEntity.class,
              new net.minecraft.world.phys.AABB(pos).inflate(512.0), SandwormEntity::colossal)
          .isEmpty()
          && level.getEntitiesOfClass(SandwormEntity.class,
              new net.minecraft.world.phys.AABB(pos).inflate(128.0)).isEmpty();
    }
    return true;
  }

  /**
   * Natural spawns need open air under the sky and succeed one try in two; any other spawn reason
   * is always allowed.
   */
  private static boolean rayRules(EntityType<AlienFlyerEntity> type, ServerLevelAccessor level,
      MobSpawnType reason, BlockPos pos, RandomSource random) {
    if (reason != MobSpawnType.NATURAL) {
      return true;
    }
    // With nextBoolean, a natural attempt in sky-lit air passes half the time.
    return level.getBlockState(pos).isAir() && level.canSeeSky(pos) && random.nextBoolean();
  }

  /**
   * Subscribed on the mod bus, where both events are posted after entity types are registered, so
   * get() is valid inside its handlers.
   */
  @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD)
  public static final class Events {

    private Events() {
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
      // Every type registered above needs an entry here; the sandworm, longtong, colossal and
      // machepierre sets come from their own classes.
      event.put(SANDWORM.get(), SandwormEntity.createAttributes().build());
      // STRISANTINE is the only predator given armor, 6 points on top of the monster defaults.
      event.put(STRISANTINE.get(), Monster.createMonsterAttributes()
          .add(Attributes.MAX_HEALTH, 24.0D)
          .add(Attributes.ATTACK_DAMAGE, 5.0D)
          .add(Attributes.MOVEMENT_SPEED, 0.30D)
          .add(Attributes.ARMOR, 6.0D)
          .build());
      event.put(VECERI.get(), Monster.createMonsterAttributes()
          .add(Attributes.MAX_HEALTH, 22.0D)
          .add(Attributes.ATTACK_DAMAGE, 4.0D)
          .add(Attributes.MOVEMENT_SPEED, 0.28D)
          .build());
      event.put(GAROULOU.get(), Monster.createMonsterAttributes()
          .add(Attributes.MAX_HEALTH, 26.0D)
          .add(Attributes.ATTACK_DAMAGE, 5.0D)
          .add(Attributes.MOVEMENT_SPEED, 0.33D)
          .build());
      event.put(MARCHAPOD.get(), Mob.createMobAttributes()
          .add(Attributes.MAX_HEALTH, 16.0D)
          .add(Attributes.MOVEMENT_SPEED, 0.22D)
          .build());
      event.put(TRANSLUCENT_ANGEL.get(), Mob.createMobAttributes()
          .add(Attributes.MAX_HEALTH, 12.0D)
          .build());
      event.put(LUMINEAUSE.get(), Mob.createMobAttributes()
          .add(Attributes.MAX_HEALTH, 4.0D)
          .build());
      // ABYSSAL_LANTERN takes the vanilla fish attribute set unchanged.
      event.put(ABYSSAL_LANTERN.get(), AbstractFish.createAttributes().build());
      // SLIAPLASME adds nothing to the monster defaults.
      event.put(SLIAPLASME.get(), Monster.createMonsterAttributes().build());
      event.put(LONGTONG.get(), LongtongEntity.createAttributes().build());
      event.put(COLOSSAL_SANDWORM.get(), SandwormEntity.createColossalAttributes().build());
      event.put(MACHEPIERRE.get(), MachepierreEntity.createAttributes().build());
      event.put(VOILANCE.get(), Mob.createMobAttributes()
          .add(Attributes.MAX_HEALTH, 40.0D)
          .build());
    }

    @SubscribeEvent
    public static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
      // REPLACE discards any placement already registered for a type instead of combining with it
      // by AND or OR.
      RegisterSpawnPlacementsEvent.Operation replace =
          RegisterSpawnPlacementsEvent.Operation.REPLACE;
      // Every type uses the MOTION_BLOCKING_NO_LEAVES heightmap; the placement type and predicate
      // are what differ between them.
      event.register(SANDWORM.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::sandwormRules, replace);
      event.register(STRISANTINE.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::predatorRules, replace);
      event.register(VECERI.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::predatorRules, replace);
      event.register(GAROULOU.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::predatorRules, replace);
      event.register(MARCHAPOD.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules, replace);
      event.register(TRANSLUCENT_ANGEL.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::flyerRules, replace);
      event.register(LUMINEAUSE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::flyerRules, replace);
      // Uses the vanilla surface water animal predicate together with IN_WATER placement.
      event.register(ABYSSAL_LANTERN.get(), SpawnPlacementTypes.IN_WATER,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
          net.minecraft.world.entity.animal.WaterAnimal::checkSurfaceWaterAnimalSpawnRules,
          replace);
      event.register(SLIAPLASME.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
          Fauna::sliaplasmeRules, replace);
      event.register(LONGTONG.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
          Fauna::longtongRules, replace);
      event.register(COLOSSAL_SANDWORM.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::colossalRules, replace);
      // MACHEPIERRE shares the predators' darkness-biased rules.
      event.register(MACHEPIERRE.get(), SpawnPlacementTypes.ON_GROUND,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::predatorRules, replace);
      // VOILANCE alone uses rayRules, so its non-natural spawns skip even the air test that the
      // other flyers apply.
      event.register(VOILANCE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
          Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Fauna::rayRules, replace);
    }
  }
}
