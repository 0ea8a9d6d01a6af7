/*
 * Tests the ship cruise flow end to end in one Example game, with fields for the Helios space
 * dimension and the Terra planet. takeoff builds a small deck with a jump terminal and sends the
 * terminal's "flight" action as the client would. cruise does the same in open space, waits out
 * the engage ticks and takes the first ship from CruiseData. The tests then move the ship by
 * setting its position directly, tick the game, and check the ship's mode, the player's dimension
 * and lane, and the translated messages the player received.
 */
package dev.dratalio.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.client.FlightClient;
import dev.dratalio.client.ShipGhost;
import dev.dratalio.example.Example;
import dev.dratalio.jump.TerminalActionPayload;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Takeoff into the cruise lane, engage from space, piloting, drop-out, entry and landing, safety nets. */
class CruiseTest {
    /**
     * The field initializers run in order, and level() reads game.server, so game must stay first.
     * JUnit makes a new instance for every test, so each test gets a new game.
     */
    private final Example game = new Example("Cruiser", true);
    private final ServerLevel helios = level("space_helios");
    private final ServerLevel terra = level("terra");

    private ServerLevel level(String dim) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
    }

    /** A 3x3 deck with the terminal on it and the player beside it; the terminal's "flight" action. */
    private void takeoff(ServerLevel level, BlockPos pos) {
        // A 3 by 3 stone deck one block below pos carries the terminal.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        level.setBlock(pos, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        // The player stands one block east of the terminal, at the block centre. The parking
        // checks later look one block west of the player for this reason.
        game.player.teleportTo(level, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        game.tick(1);
        // The action is sent from the client side with the "flight" key and an empty argument.
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "flight", ""));
    }

    /** The ship cruising in the lane of Helios, engaged from open space. */
    private CruiseShip cruise() {
        takeoff(helios, new BlockPos(3000, 100, 3000));
        // One tick more than ShipFlight.ENGAGE_TICKS, so the engage has finished.
        game.tick(ShipFlight.ENGAGE_TICKS + 1);
        // Takes the first ship in the list, which is the one just engaged when no other ship is
        // cruising.
        return CruiseData.get(game.server).ships.get(0);
    }

    private boolean told(String key) {
        // Matches only translatable messages, by their key.
        return game.player.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    /**
     * The done check comes first, so nothing ticks when done is already true; at most max ticks
     * run.
     */
    private int tickUntil(java.util.function.BooleanSupplier done, int max) {
        int n = 0;
        while (!done.getAsBoolean() && n++ < max) {
            game.tick(1);
        }
        return n;
    }

    @Test
    void takesOffFromAPlanetIsPilotedAndDropsOutToPark() {
        takeoff(terra, new BlockPos(0, 100, 0));
        CruiseShip s = CruiseData.get(game.server).ships.get(0);
        assertEquals(CruiseShip.Mode.CRUISE, s.mode);
        assertEquals(terra, game.player.serverLevel()); // frozen until the boarding tick
        assertTrue(ShipGhost.riding()); // the client rides the lift-off
        // The terminal now stands in Helios at the ship's anchor, and its old spot on Terra is
        // air.
        assertTrue(helios.getBlockEntity(s.anchor) instanceof JumpTerminalBlockEntity);
        assertTrue(terra.getBlockState(new BlockPos(0, 100, 0)).isAir());

        // Two ticks more than ShipFlight.TAKEOFF_TICKS, so the boarding tick has passed and the
        // player is in Helios.
        game.tick(ShipFlight.TAKEOFF_TICKS + 2);
        assertEquals(helios, game.player.serverLevel());
        assertEquals(s.slot, Cruise.slotAt(game.player.getX()));
        assertNotNull(FlightClient.pose());

        FlightClient.startPiloting(s.anchor);
        // Holding the forward key for 40 ticks while piloting must give a speed above 1 and move
        // the ship more than a block.
        game.client.options.keyUp.setDown(true);
        Vec3 from = s.position();
        game.tick(40);
        game.client.options.keyUp.setDown(false);
        assertTrue(s.speed > 1, "speed " + s.speed);
        assertTrue(s.position().distanceTo(from) > 1);

        PacketDistributor.sendToServer(new TerminalActionPayload(s.anchor, "dropout", ""));
        // The mode is read right after sending, so the action is expected to be handled at once.
        assertEquals(CruiseShip.Mode.ALIGN, s.mode);
        // Ticks until the ship has parked and left the list, or for at most 2000 ticks.
        tickUntil(() -> CruiseData.get(game.server).ships.isEmpty(), 2000);
        assertTrue(told("message.dratalio.flight.parked"));
        assertEquals(helios, game.player.serverLevel());
        assertFalse(Cruise.inLane(helios.dimension(), game.player.getX()));
        assertTrue(game.player.position().distanceTo(s.position()) < 8, game.player.position() + " " + s.position());
        assertTrue(helios.getBlockEntity(game.player.blockPosition().offset(-1, 0, 0)) instanceof JumpTerminalBlockEntity);
    }

    @Test
    void engagesFromSpaceThenEntersTerraAndLands() {
        CruiseShip s = cruise();
        assertTrue(told("message.dratalio.flight.cruise"));
        assertTrue(told("message.dratalio.flight.hint"));
        assertEquals(s.slot, Cruise.slotAt(game.player.getX()));
        assertTrue(helios.getBlockState(new BlockPos(3000, 100, 3000)).isAir());

        PlanetDef planet = Planets.byId("terra").orElseThrow();
        Vec3 dir = new Vec3(1, 0, 0);
        // The surface point of Terra in direction +x at the configured scale. A 9 by 9 stone
        // platform is laid there at y 70.
        double[] xz = planet.surfaceFromDirection(dir, Config.SURFACE_SCALE.get());
        BlockPos ground = BlockPos.containing(xz[0], 70, xz[1]);
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                terra.setBlock(ground.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // The ship is placed 20 blocks inside the entry radius along that direction, so the next
        // tick switches it to ENTRY.
        Vec3 at = planet.spacePos().add(dir.scale(planet.entryRadius() - 20));
        s.pos.set(at.x, at.y, at.z);
        game.tick(1);
        assertEquals(CruiseShip.Mode.ENTRY, s.mode);
        assertTrue(told("message.dratalio.flight.entry"));

        tickUntil(() -> s.mode == CruiseShip.Mode.LANDING, 200);
        assertTrue(told("message.dratalio.atmo.no_generator_entry"));
        assertTrue(told("message.dratalio.flight.landing"));
        assertEquals(terra, game.player.serverLevel());
        tickUntil(() -> CruiseData.get(game.server).ships.isEmpty(), 200);
        BlockPos landed = s.anchor.offset(s.landOff);
        assertTrue(terra.getBlockEntity(landed) instanceof JumpTerminalBlockEntity);
        assertEquals(ground.getY() + 2, landed.getY()); // the deck rests on the ground
        assertTrue(helios.getBlockEntity(s.anchor) == null);
    }

    @Test
    void safetyNetsBringShipsAndPlayersBackToOpenSpace() {
        // A takeoff from the overworld is refused with a message.
        takeoff(game.server.overworld(), new BlockPos(0, 100, 0));
        assertTrue(told("message.dratalio.flight.no_takeoff"));

        CruiseShip s = cruise();
        PlanetDef planet = Planets.byId("terra").orElseThrow();
        Vec3 at = planet.spacePos().add(0, 0, planet.entryRadius() - 20); // over a column with no ground
        s.pos.set(at.x, at.y, at.z);
        // Over ground-less land no landing happens: the ship stays in CRUISE and is pushed back
        // outside the entry radius.
        tickUntil(() -> told("message.dratalio.flight.no_landing"), 200);
        assertEquals(CruiseShip.Mode.CRUISE, s.mode);
        assertTrue(s.position().distanceTo(planet.spacePos()) > planet.entryRadius());

        // Breaking the terminal mid-cruise ends the flight, removes the ship and takes the player
        // out of the lane.
        game.player.gameMode.destroyBlock(s.anchor);
        assertTrue(told("message.dratalio.flight.terminal_broken"));
        assertTrue(CruiseData.get(game.server).ships.isEmpty());
        assertFalse(Cruise.inLane(helios.dimension(), game.player.getX()));
        // The player was parked one block east of the terminal, so the broken terminal's spot is
        // one block west, on its stone deck.
        BlockPos parked = game.player.blockPosition().offset(-1, 0, 0);
        assertTrue(helios.getBlockState(parked).isAir()); // broken where it parked
        assertTrue(helios.getBlockState(parked.below()).is(Blocks.STONE));

        CruiseShip lost = cruise();
        // Removing the anchor block directly, not through the player, must end the cruise within
        // 40 ticks with a different message.
        helios.setBlock(lost.anchor, Blocks.AIR.defaultBlockState(), 3);
        tickUntil(() -> CruiseData.get(game.server).ships.isEmpty(), 40);
        assertTrue(told("message.dratalio.flight.terminal_lost"));
        assertFalse(Cruise.inLane(helios.dimension(), game.player.getX()));

        // A player put in lane slot 3 with no ship there is told they were left behind and moved
        // out of the lane within 40 ticks.
        game.player.teleportTo(helios, Cruise.slotX(3), 64, 0.5, 0f, 0f);
        tickUntil(() -> told("message.dratalio.flight.left_behind"), 40);
        assertFalse(Cruise.inLane(helios.dimension(), game.player.getX()));
    }
}
