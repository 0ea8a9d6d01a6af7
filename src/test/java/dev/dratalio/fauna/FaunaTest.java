/*
 * Tests the mod's creatures in an Example game, on a 41 by 41 stone floor at y 64 in the terra
 * dimension that every test starts on. A static NeoForge listener records each positioned level
 * sound into SOUNDS, and the setup clears it so each test sees only its own sounds. Creatures are
 * hatched the way a player would, by using their spawn egg on the floor. The tests then tick the
 * game and check targets, health, effects, spawn rules and how often the garoulou howls.
 */
package dev.dratalio.fauna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.DratalioSounds;
import dev.dratalio.example.Example;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The creatures, from their eggs: attributes, renderers, the hunt, the poison, spawn rules and the howl. */
class FaunaTest {
    /**
     * The list is static because the listener is registered only once, when the class is loaded,
     * while every test makes a new game. It is shared between tests and emptied in start.
     */
    static final List<PlayLevelSoundEvent.AtPosition> SOUNDS = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener((PlayLevelSoundEvent.AtPosition e) -> SOUNDS.add(e));
    }

    Example game;
    ServerLevel terra;

    @BeforeEach
    void start() {
        game = new Example("Fauna", false);
        terra = level("terra");
        // The floor spans x and z from -20 to 20, which gives hatch and the spawn checks solid
        // ground.
        for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++) terra.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), 3);
        game.player.teleportTo(terra, 0.5, 65, 0.5, 0, 0);
        // One tick lets the teleport settle. Sounds from the setup are then thrown away.
        game.tick(1);
        SOUNDS.clear();
    }

    ServerLevel level(String dim) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
    }

    /** The player uses the creature's spawn egg on the floor at x, z; what hatched there. */
    @SuppressWarnings("unchecked")
    <T extends Entity> T hatch(EntityType<T> type, int x, int z) {
        // The egg item is the entity's registry path followed by "_spawn_egg" in the mod's
        // namespace: an entity path p gives the item p_spawn_egg.
        ItemStack egg = new ItemStack(BuiltInRegistries.ITEM.get(Dratalio.id(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + "_spawn_egg")));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        BlockPos floor = new BlockPos(x, 64, z);
        // Acts like a right-click at the centre of the floor block's top face, so the creature
        // hatches on the block above it.
        game.player.gameMode.useItemOn(game.player, terra, egg, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Returns the first entity of that type standing on the block above the floor. Finding
        // none fails the test.
        for (Entity e : terra.getAllEntities()) if (e.getType() == type && e.blockPosition().equals(floor.above())) return (T) e;
        throw new AssertionError(type + " did not hatch");
    }

    @Test
    void everyCreatureHatchesWithItsAttributesAndRenderer() {
        // Keeps only the mod's entity types that have a matching spawn egg. Thirteen of them are
        // expected.
        List<EntityType<?>> types = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
            .filter(id -> id.getNamespace().equals(Dratalio.MODID) && BuiltInRegistries.ITEM.containsKey(Dratalio.id(id.getPath() + "_spawn_egg")))
            .<EntityType<?>>map(BuiltInRegistries.ENTITY_TYPE::get).toList();
        assertEquals(13, types.size());
        // The creatures hatch 3 blocks apart along z = 12. Thirteen of them run from x = -18 to
        // -18 + 12 * 3 = 18, which stays on the floor.
        int x = -18;
        for (EntityType<?> type : types) {
            LivingEntity creature = (LivingEntity) hatch(type, x, 12);
            x += 3;
            assertTrue(creature.getHealth() > 0 && creature.getHealth() == creature.getMaxHealth(), () -> type + " health");
            assertNotNull(game.client.getEntityRenderDispatcher().getRenderer(creature), () -> type + " renderer");
            if (type == Fauna.GAROULOU.get()) assertEquals(26, creature.getMaxHealth());
        }
        // Ticks and renders a frame with every creature present, so each renderer runs at least
        // once.
        game.tick(5);
        game.client.renderFrame();
    }

    @Test
    void garoulouHuntsBitesYelpsAndLetsCreativePlayersBe() {
        AlienPredatorEntity garoulou = hatch(Fauna.GAROULOU.get(), 6, 0);
        // Ticks until the player first loses health, or for at most 200 ticks.
        for (int i = 0; i < 200 && game.player.getHealth() == game.player.getMaxHealth(); i++) game.tick(1);
        assertEquals(game.player, garoulou.getTarget());
        assertTrue(game.player.getHealth() < game.player.getMaxHealth(), "bitten");

        // The player hits back, and the recorded sounds must include the garoulou's own hurt
        // sound.
        game.player.attack(garoulou);
        assertTrue(SOUNDS.stream().anyMatch(s -> s.getSound().value() == DratalioSounds.GAROULOU_HURT.get()), "its own yelp");

        // After the switch to creative, the garoulou must drop its target within two ticks.
        game.player.setGameMode(GameType.CREATIVE);
        game.tick(2);
        assertNull(garoulou.getTarget(), "a creative player is given up");
    }

    @Test
    void sliaplasmeHitsPoisonLongerTheBiggerItIs() {
        SliaplasmeEntity slime = hatch(Fauna.SLIAPLASME.get(), 0, 0);
        slime.setSize(2, true);
        // Ticks until the poison lands, or for at most 20 ticks.
        for (int i = 0; i < 20 && !game.player.hasEffect(MobEffects.POISON); i++) game.tick(1);
        assertTrue(game.player.getHealth() < game.player.getMaxHealth(), "hit");
        assertTrue(game.player.getEffect(MobEffects.POISON).getDuration() > 40 + 30, "poisoned for 40 + 30 ticks per size");
    }

    @Test
    void naturalSpawnsFollowEachCreaturesRules() {
        // A fixed seed keeps the spawn counts below the same on every run.
        RandomSource random = RandomSource.create(3);
        // ground is the air block just above the stone floor; ground.below() is the floor itself.
        BlockPos ground = new BlockPos(0, 65, 0);
        // An egg spawn passes on stone, while a natural one is refused there.
        assertTrue(SpawnPlacements.checkSpawnRules(Fauna.SANDWORM.get(), terra, MobSpawnType.SPAWN_EGG, ground, random));
        assertFalse(SpawnPlacements.checkSpawnRules(Fauna.SANDWORM.get(), terra, MobSpawnType.NATURAL, ground, random), "no sand");
        assertFalse(SpawnPlacements.checkSpawnRules(Fauna.TRANSLUCENT_ANGEL.get(), terra, MobSpawnType.NATURAL, ground.below(), random), "not in stone");
        assertTrue(SpawnPlacements.checkSpawnRules(Fauna.TRANSLUCENT_ANGEL.get(), terra, MobSpawnType.NATURAL, ground, random));

        int bright = 0;
        // At one try in twelve, 600 tries give about 50 spawns. The bounds 20 and 100 allow for
        // the random spread.
        for (int i = 0; i < 600; i++) if (SpawnPlacements.checkSpawnRules(Fauna.GAROULOU.get(), terra, MobSpawnType.NATURAL, ground, random)) bright++;
        assertTrue(bright > 20 && bright < 100, "one try in twelve in daylight: " + bright);
        int longtong = 0;
        // At one try in three, 600 tries give about 200. The bounds are 120 and 280.
        for (int i = 0; i < 600; i++) if (SpawnPlacements.checkSpawnRules(Fauna.LONGTONG.get(), terra, MobSpawnType.NATURAL, ground, random)) longtong++;
        assertTrue(longtong > 120 && longtong < 280, "one try in three under the sky: " + longtong);

        // A stone roof at y 68 over the 3 by 3 around the spawn point takes away both the sky and
        // the daylight. Garoulou must then pass every try and longtong fail every one.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) terra.setBlock(new BlockPos(x, 68, z), Blocks.STONE.defaultBlockState(), 3);
        for (int i = 0; i < 100; i++) {
            assertTrue(SpawnPlacements.checkSpawnRules(Fauna.GAROULOU.get(), terra, MobSpawnType.NATURAL, ground, random), "darkness always");
            assertFalse(SpawnPlacements.checkSpawnRules(Fauna.LONGTONG.get(), terra, MobSpawnType.NATURAL, ground, random), "no sky");
        }
    }

    @Test
    void garoulouHowlsAtNightOnlyOnItsPlanetsAndNotTwiceAMinute() {
        game.player.setGameMode(GameType.CREATIVE);
        ServerLevel cryos = level("cryos");
        game.player.teleportTo(cryos, 0.5, 100, 0.5, 0, 0);
        for (int i = 0; i < 4000; i++) {
            // The time is pinned to 14000 before every tick, so it stays night for the whole run.
            cryos.setDayTime(14000);
            game.tick(1);
        }
        assertTrue(SOUNDS.stream().noneMatch(s -> s.getSound().value() == DratalioSounds.GAROULOU_HOWL.get()), "no garoulou on Cryos");
        game.player.teleportTo(terra, 0.5, 65, 0.5, 0, 0);
        List<Integer> howls = new ArrayList<>();
        for (int i = 0; i < 14000; i++) {
            terra.setDayTime(14000);
            game.tick(1);
            // removeIf both detects and drops the howl sounds, so each howl is counted on the tick
            // it was heard and only once.
            if (SOUNDS.removeIf(s -> s.getSound().value() == DratalioSounds.GAROULOU_HOWL.get())) howls.add(i);
        }
        assertFalse(howls.isEmpty(), "heard on Terra by night");
        // 14000 ticks is about 11.7 minutes at 1200 ticks a minute, so howls at least a minute
        // apart number at most 12.
        assertTrue(howls.size() < 14, "at most one a minute");
        for (int k = 1; k < howls.size(); k++) assertTrue(howls.get(k) - howls.get(k - 1) >= 1200, "a minute apart");
    }
}
