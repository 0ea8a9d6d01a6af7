/*
 * Covers what happens to suited players as the game ticks: launch from Terra into the Helios space
 * above a height, and the drop into a nearby planet after an arrival cooldown. It also covers
 * thruster braking, per-planet gravity and fall attributes, free flight in space with ship gravity
 * near a hull, and star fire with void damage waived. Each test builds its own game through
 * suited.
 */
package dev.dratalio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Space travel on player ticks. Players wear a suit so that space's vacuum spares them. */
class SpaceTravelTest {

    /**
     * Equips a full space suit. The given module ids go on the chestplate and boots only, so with
     * no arguments both pieces carry an empty module list.
     */
    private static Example suited(String name, String... modulesOnChestAndBoots) {
        Example game = new Example(name, false);
        List<String> modules = List.of(modulesOnChestAndBoots);
        game.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DratalioItems.SPACE_SUIT_HELMET.get()));
        game.player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(DratalioItems.SPACE_SUIT_LEGGINGS.get()));
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.FEET}) {
            ItemStack piece = new ItemStack(slot == EquipmentSlot.CHEST
                ? DratalioItems.SPACE_SUIT_CHESTPLATE.get() : DratalioItems.SPACE_SUIT_BOOTS.get());
            piece.set(DratalioItems.SUIT_MODULES.get(), modules);
            game.player.setItemSlot(slot, piece);
        }
        return game;
    }

    private static ServerLevel level(Example game, String id) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(id)));
    }

    /**
     * Returns the path of the player's dimension id, such as "terra".
     */
    private static String dim(ServerPlayer player) {
        return player.level().dimension().location().getPath();
    }

    /**
     * True when the plain text of any chat message equals text exactly.
     */
    private static boolean told(ServerPlayer player, String text) {
        return player.messages().stream().map(Component::getString).anyMatch(text::equals);
    }

    @Test
    void launchesToSpaceAboveTheAltitudeAndDropsIntoAPlanetNearIt() {
        Example game = suited("Voyager");
        ServerPlayer p = game.player;
        PlanetDef terra = Planets.byId("terra").orElseThrow();
        PlanetDef cryos = Planets.byId("cryos").orElseThrow();

        // The Vesta space border is shrunk to 1000 first, so the later check shows that entering a
        // planet widens it back to SpaceBorder.SIZE.
        level(game, "space_vesta").getWorldBorder().setSize(1000);
        p.teleportTo(level(game, "terra"), 0, 990, 0, 0, 0);
        game.tick(5);
        assertEquals("terra", dim(p), "below the launch altitude");
        // At y 1010 the player leaves Terra and lands in the Helios space, about exitRadius from
        // Terra's space position.
        p.teleportTo(level(game, "terra"), 0, 1010, 0, 0, 0);
        game.tick(5);
        assertEquals("space_helios", dim(p));
        assertTrue(told(p, "Espace : systeme Helios"));
        assertEquals(terra.exitRadius(), p.position().distanceTo(terra.spacePos()), 2.0);

        // The player is placed 60 blocks above Cryos's surface along y. Ten ticks in, the arrival
        // cooldown still holds the player in space; 100 ticks later the player is on Cryos at y
        // 850 with slow falling.
        p.teleportTo(p.serverLevel(), cryos.spacePos().x, cryos.spacePos().y + cryos.radius() + 60, cryos.spacePos().z, 0, 0);
        game.tick(10);
        assertEquals("space_helios", dim(p), "no transition during the arrival cooldown");
        game.tick(100);
        assertEquals("cryos", dim(p));
        assertEquals(850, p.getY(), 1.0);
        assertTrue(told(p, "Entree dans l'atmosphere de Cryos"));
        assertNotNull(p.getEffect(MobEffects.SLOW_FALLING));
        assertEquals(SpaceBorder.SIZE, level(game, "space_vesta").getWorldBorder().getSize(), "space is widened");

        // Standing on a stone floor at y 100 for 3 ticks ends the slow falling.
        BlockPos floor = new BlockPos(p.blockPosition().getX(), 100, p.blockPosition().getZ());
        p.serverLevel().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        p.teleportTo(p.serverLevel(), floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5, 0, 0);
        game.tick(3);
        assertNull(p.getEffect(MobEffects.SLOW_FALLING), "entry protection ends on the ground");
    }

    @Test
    void thrusterBrakesTheDropNearTheGround() {
        Example game = suited("Glider", "thruster");
        ServerPlayer p = game.player;
        assertTrue(SpaceTravel.dropIntoPlanet(p, Planets.byId("terra").orElseThrow(), 0, 0));
        assertNull(p.getEffect(MobEffects.SLOW_FALLING));

        ServerLevel terra = p.serverLevel();
        terra.setBlock(new BlockPos(0, 100, 0), Blocks.STONE.defaultBlockState(), 3);
        // The stone's top is at y 101, so y 160 is 59 blocks up and no brake applies.
        p.teleportTo(terra, 0.5, 160, 0.5, 0, 0);
        game.server.tick();
        assertTrue(p.getDeltaMovement().y > -0.1, "no brake 59 blocks up");
        // At y 121 the player is 20 blocks up, and the brake sets the fall speed to a tenth of
        // that, -2.0. fallDistance, set to 15 here, is cleared to 0.
        p.teleportTo(terra, 0.5, 121, 0.5, 0, 0);
        p.fallDistance = 15;
        game.server.tick();
        assertEquals(-2.0, p.getDeltaMovement().y, 0.05, "braking to a tenth of the height per tick");
        assertEquals(0, p.fallDistance);
    }

    @Test
    void gravityAndFallDamageFollowThePlanet() {
        Example game = suited("Lander");
        ServerPlayer p = game.player;
        // On Cryos the factor 0.8 gives gravity 0.064 and fall damage 0.8, and safe fall distance
        // rises by 0.75.
        p.teleportTo(level(game, "cryos"), 0, 100, 0, 0, 0);
        game.server.tick();
        assertEquals(0.08 * 0.8, p.getAttributeValue(Attributes.GRAVITY), 1e-6);
        assertEquals(0.8, p.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 1e-6);
        assertEquals(3 + 0.75, p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE), 1e-6);

        // On Gravos gravity is 2.2 times 0.08, which is 0.176, while fall damage and safe fall
        // distance keep their defaults.
        p.teleportTo(level(game, "gravos"), 0, 100, 0, 0, 0);
        game.server.tick();
        assertEquals(0.08 * 2.2, p.getAttributeValue(Attributes.GRAVITY), 1e-6);
        assertEquals(1.0, p.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 1e-6);
        assertEquals(3.0, p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE), 1e-6);
        // With exo, the excess of 1.2 over normal gravity is cut to 30%: 0.08 * 1.36 = 0.1088.
        p.getItemBySlot(EquipmentSlot.CHEST).set(DratalioItems.SUIT_MODULES.get(), List.of("exo"));
        game.server.tick();
        assertEquals(0.08 * (1 + 1.2 * 0.3), p.getAttributeValue(Attributes.GRAVITY), 1e-6, "exo module cuts the excess");

        p.teleportTo(game.server.overworld(), 0, 100, 0, 0, 0);
        game.server.tick();
        assertEquals(0.08, p.getAttributeValue(Attributes.GRAVITY), 1e-9);
        assertEquals(3.0, p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE), 1e-9);
    }

    @Test
    void freeFlightInSpaceOutsideTheShipField() {
        Example game = suited("Drifter");
        ServerPlayer p = game.player;
        ServerLevel space = level(game, "space_helios");
        // Far out in space, one tick grants flight at speed 0.08 with zero gravity; the thruster
        // on the boots raises the speed to 0.25.
        p.teleportTo(space, 5000.5, 300, -20000.5, 0, 0);
        game.tick(1);
        assertTrue(p.getAbilities().mayfly && p.getAbilities().flying);
        assertEquals(0.08f, p.getAbilities().getFlyingSpeed(), 1e-6);
        assertEquals(0.0, p.getAttributeValue(Attributes.GRAVITY), 1e-9);
        p.getItemBySlot(EquipmentSlot.FEET).set(DratalioItems.SUIT_MODULES.get(), List.of("thruster"));
        game.tick(1);
        assertEquals(0.25f, p.getAbilities().getFlyingSpeed(), 1e-6);

        // A sealed 5x4x5 stone hull with its jump terminal: walking inside gives the ship's gravity.
        BlockPos o = new BlockPos(5000, 290, -20010);
        // Stone goes on every cell of a face of the 5x4x5 box, leaving 3x2x3 air inside.
        for (int x = 0; x < 5; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < 5; z++) {
            if (x == 0 || x == 4 || y == 0 || y == 3 || z == 0 || z == 4) {
                space.setBlock(o.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        space.setBlock(o.offset(1, 1, 1), DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        // After 40 ticks on the hull's floor, flight is off, flying speed is back to 0.05 and
        // gravity is 0.08.
        p.teleportTo(space, o.getX() + 2.5, o.getY() + 1, o.getZ() + 2.5, 0, 0);
        game.tick(40);
        assertFalse(p.getAbilities().mayfly || p.getAbilities().flying, "aboard: walking");
        assertEquals(0.05f, p.getAbilities().getFlyingSpeed(), 1e-6);
        assertEquals(0.08, p.getAttributeValue(Attributes.GRAVITY), 1e-9);

        // This spot is 3.5 blocks past the hull's outer face, where gravity lies between 0 and
        // 0.08; after 30 more ticks, full flight and zero gravity are back.
        p.teleportTo(space, o.getX() + 8.5, o.getY() + 2, o.getZ() + 2.5, 0, 0);
        game.tick(1);
        assertTrue(p.getAttributeValue(Attributes.GRAVITY) > 0.0 && p.getAttributeValue(Attributes.GRAVITY) < 0.08,
            "the field fades");
        game.tick(30);
        assertTrue(p.getAbilities().flying);
        assertEquals(0.0, p.getAttributeValue(Attributes.GRAVITY), 1e-9);

        p.teleportTo(game.server.overworld(), 0, 100, 0, 0, 0);
        game.tick(1);
        assertFalse(p.getAbilities().mayfly, "flight granted in space is taken back");
    }

    @Test
    void theStarBurnsAndTheVoidSparesInSpace() {
        Example game = suited("Icarus");
        ServerPlayer p = game.player;
        p.teleportTo(level(game, "space_helios"), 0, 0, 870, 0, 0);
        game.tick(5);
        assertTrue(p.getRemainingFireTicks() > 0);
        assertTrue(p.getHealth() < 20);

        // Full health and invulnerableTime set to 0 keep the void hit from being dropped by the
        // hurt cooldown.
        p.setHealth(20);
        p.invulnerableTime = 0;
        // In space the void hit is refused and health stays at 20; in the overworld the same hit
        // lands.
        assertFalse(p.hurt(p.damageSources().fellOutOfWorld(), 4));
        assertEquals(20, p.getHealth());
        p.teleportTo(game.server.overworld(), 0, 100, 0, 0, 0);
        p.invulnerableTime = 0;
        assertTrue(p.hurt(p.damageSources().fellOutOfWorld(), 4));
    }
}
