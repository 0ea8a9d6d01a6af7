/*
 * Exercises atmospheric flight of a terminal-built hull on Terra through the Example harness,
 * which runs a server and a client together. Each test builds a small deck in the terra level and
 * sends terminal actions as the client. It then ticks the server and checks ship state in
 * CruiseData, the hull's block entity and the player's messages. A ship moves from the atmo list
 * to the cruise ships list and back, while its hull block entity moves between terra and helios.
 * Ships only appear after an action has been sent and a tick has run, so liftOff or an action plus
 * a tick must come before any read of flying().
 */
package dev.dratalio.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.client.AtmoFlightClient;
import dev.dratalio.example.Example;
import dev.dratalio.jump.TerminalActionPayload;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Atmospheric flight on Terra: lift off, fly at the helm, land, or climb to orbit. */
class PlanetFlightTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh game. Field
     * initializers run top to bottom, so game must stay above terra and helios, whose level()
     * calls read game.server.
     */
    private final Example game = new Example("Flyer", true);
    private final ServerLevel terra = level("terra");
    private final ServerLevel helios = level("space_helios");
    private final BlockPos pos = new BlockPos(0, 100, 0);

    /**
     * Builds the dimension key under the mod's namespace from a short id such as "terra" or
     * "space_helios".
     */
    private ServerLevel level(String dim) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
    }

    /** A 3x3 deck (with a gravitic generator or not) under the terminal, the player beside it; the "atmo" action. */
    private void liftOff(boolean generator) {
        // The stone covers x and z from -1 to 1 one block below pos, so the terminal stands on the
        // centre of a nine-block deck.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                terra.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        if (generator) {
            // The generator replaces the corner stone rather than adding a block, so the deck
            // stays 3x3 with or without it.
            terra.setBlock(pos.offset(-1, -1, -1), DratalioBlocks.GRAVITIC_GENERATOR.get().defaultBlockState(), 3);
        }
        terra.setBlock(pos, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        // The player stands on the deck one block east of the terminal; the tests expect them to
        // stay in terra, flying and piloting, after lift-off.
        game.player.teleportTo(terra, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        game.tick(1);
        // The tick before sending lets the new blocks and the teleport land on the server. The
        // tick after lets the server handle the payload before any assertion reads the result.
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "atmo", ""));
        game.tick(1);
    }

    /**
     * CruiseData is looked up again on each call, so the tickUntil lambdas always see the current
     * atmo list.
     */
    private List<AtmoShip> flying() {
        return CruiseData.get(game.server).atmo;
    }

    private boolean told(String key) {
        // Matches by translation key, so the check holds whatever language is loaded. Any message
        // received so far counts, not only the latest one.
        return game.player.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    private void tickUntil(java.util.function.BooleanSupplier done, int max) {
        // Stops at the first tick where done holds, or after max ticks. It never fails by itself,
        // so a stalled condition shows up in the caller's next assertion. For example, 600 ticks
        // is 30 seconds of game time at 20 ticks a second.
        for (int n = 0; n < max && !done.getAsBoolean(); n++) {
            game.tick(1);
        }
    }

    @Test
    void liftsOffFliesAtTheHelmAndLands() {
        liftOff(true);
        AtmoShip a = flying().get(0);
        assertTrue(told("message.dratalio.atmo.start"));
        assertTrue(helios.getBlockEntity(a.anchor) instanceof JumpTerminalBlockEntity); // the hull waits in the lane
        // The terminal block leaves terra while its hull waits in helios, yet the player stays in
        // terra, flying and piloting.
        assertTrue(terra.getBlockState(pos).isAir());
        assertEquals(terra, game.player.serverLevel());
        assertTrue(game.player.getAbilities().flying);
        assertTrue(AtmoFlightClient.piloting());

        // Holding forward for 40 ticks must push speed past 1. The player must then sit within 1.5
        // blocks of their crew seat, which toWorld maps from ship space into the world.
        game.client.options.keyUp.setDown(true);
        game.tick(40);
        game.client.options.keyUp.setDown(false);
        assertTrue(a.speed > 1, "speed " + a.speed);
        Vector3d seat = a.toWorld(a.crew.get(game.player.getUUID()));
        assertTrue(game.player.position().distanceTo(new Vec3(seat.x, seat.y, seat.z)) < 1.5);

        // A press and release before a single tick counts as one landing request.
        AtmoFlightClient.LAND.setDown(true);
        AtmoFlightClient.LAND.setDown(false);
        game.tick(1);
        assertTrue(told("message.dratalio.flight.no_landing_here")); // nothing but void below
        // After the first request is refused, a 13x13 stone pad is laid at y 80 under the ship's
        // current x and z, and the request is repeated.
        BlockPos below = BlockPos.containing(a.pos.x, 80, a.pos.z);
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                terra.setBlock(below.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        AtmoFlightClient.LAND.setDown(true);
        AtmoFlightClient.LAND.setDown(false);
        game.tick(1);
        assertEquals(AtmoShip.Mode.LANDING, a.mode);
        assertTrue(told("message.dratalio.atmo.landing"));
        // Landing gets up to 600 ticks to finish, which it shows by emptying the atmo list.
        tickUntil(() -> flying().isEmpty(), 600);
        assertTrue(told("message.dratalio.atmo.landed"));
        BlockPos landed = a.anchor.offset(a.landOff);
        assertTrue(terra.getBlockEntity(landed) instanceof JumpTerminalBlockEntity);
        // The landed terminal sits at the anchor offset by landOff: with the pad at y 80 it must
        // end at y 82.
        assertEquals(below.getY() + 2, landed.getY());
        assertTrue(helios.getBlockState(a.anchor).isAir());
        // Once landed, the player can no longer fly at all, not just stop flying.
        assertFalse(game.player.getAbilities().mayfly);
    }

    @Test
    void aShipPlannedOnSandLiftsOffLeavingTheSandBehind() {
        // Only the terminal, one generator beside it and sand below make up the build, and no deck
        // is laid.
        terra.setBlock(pos.below(), Blocks.SAND.defaultBlockState(), 3);
        terra.setBlock(pos, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        terra.setBlock(pos.offset(1, 0, 0), DratalioBlocks.GRAVITIC_GENERATOR.get().defaultBlockState(), 3);
        game.player.teleportTo(terra, pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        game.tick(1);
        // All three actions are queued before one tick, and the result must be exactly one ship
        // that leaves the sand block in place.
        for (String action : List.of("edit", "edit", "atmo")) {
            PacketDistributor.sendToServer(new TerminalActionPayload(pos, action, ""));
        }
        game.tick(1);
        assertEquals(1, flying().size());
        assertTrue(terra.getBlockState(pos.offset(1, 0, 0)).isAir(), "the ship lifted off");
        assertTrue(terra.getBlockState(pos.below()).is(Blocks.SAND), "the ground stays");
    }

    @Test
    void climbsToOrbitAndEntersAgainButNeverWithoutAGenerator() {
        liftOff(false);
        assertTrue(told("message.dratalio.atmo.no_generator"));
        assertTrue(flying().isEmpty());

        // The terminal is still standing after the refusal, so adding the generator at the deck
        // corner and resending "atmo" is enough.
        terra.setBlock(pos.offset(-1, -1, -1), DratalioBlocks.GRAVITIC_GENERATOR.get().defaultBlockState(), 3);
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "atmo", ""));
        game.tick(1);
        AtmoShip a = flying().get(0);
        // Holding jump for up to 1200 ticks climbs out of the atmosphere. The ship must then be
        // the first cruise ship, with the same anchor it had in atmo flight.
        game.client.options.keyJump.setDown(true);
        tickUntil(() -> flying().isEmpty(), 1200);
        game.client.options.keyJump.setDown(false);
        CruiseShip s = CruiseData.get(game.server).ships.get(0);
        assertEquals(a.anchor, s.anchor);
        assertTrue(told("message.dratalio.flight.cruise"));
        assertEquals(helios, game.player.serverLevel());
        // A lane slot is tied to an x coordinate, so the player's x must fall in the ship's slot.
        assertEquals(s.slot, Cruise.slotAt(game.player.getX()));
        assertFalse(game.player.getAbilities().mayfly);

        PlanetDef planet = Planets.byId("terra").orElseThrow(); // back down: entry with a generator aboard
        // Moving the cruise ship to 20 blocks inside Terra's entry radius, along +x from the
        // planet's space position, must bring it back into atmo flight within 200 ticks, with the
        // same anchor.
        Vec3 at = planet.spacePos().add(planet.entryRadius() - 20, 0, 0);
        s.pos.set(at.x, at.y, at.z);
        tickUntil(() -> !flying().isEmpty(), 200);
        assertTrue(CruiseData.get(game.server).ships.isEmpty());
        assertEquals(a.anchor, flying().get(0).anchor);
        assertEquals(terra, game.player.serverLevel());
        assertTrue(game.player.getAbilities().flying);
    }
}
