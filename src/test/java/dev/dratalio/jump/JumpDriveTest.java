/*
 * Drives a jump terminal through scan, target, engage, charge and travel, and checks that the
 * ship's blocks, and the player beside them, arrive in the target system. ship builds a stone deck
 * at a fixed spot, places the terminal, stands the player next to it and sends the client-side
 * terminal actions that scan and target vesta, then gives two cells; engage sends the engage
 * action the same way. The tests cover a parked ship, a ship in cruise flight, refusals and a
 * failed charge, and a jump saved on one server and loaded on another.
 */
package dev.dratalio.jump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.block.JumpTerminalBlockEntity.Phase;
import dev.dratalio.client.JumpEffect;
import dev.dratalio.example.Example;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.CruiseData;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.space.Planets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A parked ship scans, targets and engages; it charges, travels and arrives with its crew in the target system. */
class JumpDriveTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own game.
     */
    private final Example game = new Example("Jumper", true);
    /**
     * Far from the origin, at x and z 3000.
     */
    private final BlockPos pos = new BlockPos(3000, 100, 3000);

    private ServerLevel level(String dim) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
    }

    /** A 3x3 deck with the terminal on it and the player beside it, targeting Vesta with two cells. */
    private JumpTerminalBlockEntity ship(ServerLevel level, BlockState terminal) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        level.setBlock(pos, terminal, 3);
        // The player stands one block east of the terminal, on the deck one block below pos.
        game.player.teleportTo(level, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        game.tick(1);
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "scan", ""));
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "target", "vesta"));
        JumpTerminalBlockEntity t = (JumpTerminalBlockEntity) level.getBlockEntity(pos);
        t.setCells(2);
        return t;
    }

    @AfterEach
    void logOut() { // ends the client's jump effect, as leaving the game does
        game.server.getPlayerList().remove(game.player);
        game.client.tick();
    }

    private void engage() {
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "engage", ""));
    }

    private boolean told(String key) {
        return game.player.messages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void theHullAndItsCrewJumpToTheTargetSystem() {
        ServerLevel helios = level("space_helios");
        JumpTerminalBlockEntity t = ship(helios, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState());
        // Nine deck blocks plus the terminal make 10; the player is not counted.
        assertEquals(10, t.shipBlocks());
        assertEquals("vesta", t.target());

        engage();
        // Engaging starts charging on the server and the jump effect on the client.
        assertEquals(Phase.CHARGING, t.phase());
        assertTrue(JumpDrive.isActive(helios, pos));
        assertTrue(JumpEffect.active());
        game.tick(JumpDrive.CHARGE_TICKS);
        assertEquals(Phase.TRANSLIGHT, t.phase());
        game.tick(JumpDrive.TRAVEL_TICKS);

        ServerLevel vesta = level("space_vesta");
        assertEquals(vesta, game.player.serverLevel());
        assertTrue(helios.getBlockState(pos).isAir());
        // The player arrives one block east of the terminal as before, so the moved terminal is
        // one block west of them, with its deck under it.
        BlockPos arrived = game.player.blockPosition().offset(-1, 0, 0);
        JumpTerminalBlockEntity moved = (JumpTerminalBlockEntity) vesta.getBlockEntity(arrived);
        assertNotNull(moved);
        assertTrue(vesta.getBlockState(arrived.below()).is(Blocks.STONE));
        assertEquals(Phase.IDLE, moved.phase());
        // The jump burnt one of the two cells.
        assertEquals(1, moved.cells());
        // Heat matches heatCost between the first two systems in Planets.SYSTEMS for a 10-block
        // ship, to within 0.5.
        assertEquals(JumpDrive.heatCost(Planets.SYSTEMS.get(0), Planets.SYSTEMS.get(1), 10), moved.heat(), 0.5);
        assertFalse(JumpDrive.isActive(vesta, arrived));
    }

    @Test
    void aCruisingShipJumpsToTheLaneOfTheTargetSystem() {
        ship(level("space_helios"), DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState());
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "flight", ""));
        // Starts cruise flight and waits past the engage time, after which the ship is the first
        // in CruiseData.
        game.tick(ShipFlight.ENGAGE_TICKS + 1);
        CruiseShip s = CruiseData.get(game.server).ships.get(0);
        // The terminal now sits at the ship's anchor, so engage is sent there.
        PacketDistributor.sendToServer(new TerminalActionPayload(s.anchor, "engage", ""));
        game.tick(JumpDrive.CHARGE_TICKS + JumpDrive.TRAVEL_TICKS);

        ServerLevel vesta = level("space_vesta");
        assertEquals("vesta", s.system);
        // After the jump the ship belongs to vesta and is still cruising, with the player in the
        // lane of the same slot.
        assertEquals(CruiseShip.Mode.CRUISE, s.mode);
        assertEquals(vesta, game.player.serverLevel());
        assertEquals(s.slot, Cruise.slotAt(game.player.getX()));
        JumpTerminalBlockEntity moved = (JumpTerminalBlockEntity) vesta.getBlockEntity(s.anchor);
        assertEquals(Phase.IDLE, moved.phase());
        assertEquals(1, moved.cells());
    }

    @Test
    void refusesWithoutCellsWhenOverheatedOrOutsideSpace() {
        ServerLevel helios = level("space_helios");
        JumpTerminalBlockEntity t = ship(helios, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState());
        t.setCells(0);
        engage();
        assertTrue(told("message.dratalio.terminal.no_cells"));
        t.setCells(2);
        // At heat 80 the engage is refused, and the terminal stays idle.
        t.addHeat(80);
        engage();
        assertTrue(told("message.dratalio.terminal.overheat"));
        assertEquals(Phase.IDLE, t.phase());

        // Lowering heat by 100 lets the engage go through.
        t.addHeat(-100);
        engage();
        assertEquals(Phase.CHARGING, t.phase());
        helios.setBlock(pos, Blocks.AIR.defaultBlockState(), 3); // the terminal broken mid-charge
        game.tick(1);
        assertTrue(told("message.dratalio.terminal.jump_failed"));
        assertFalse(JumpEffect.active());
        assertFalse(JumpDrive.isActive(helios, pos));

        // A shuttle terminal on the same deck, and a jump terminal on terra, which is not space,
        // both stay idle.
        JumpTerminalBlockEntity shuttle = ship(helios, DratalioBlocks.SHUTTLE_TERMINAL.get().defaultBlockState());
        engage();
        assertEquals(Phase.IDLE, shuttle.phase());
        JumpTerminalBlockEntity landed = ship(level("terra"), DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState());
        engage();
        assertEquals(Phase.IDLE, landed.phase());
    }

    @Test
    void aJumpEndsWithItsServer() {
        BlockState state = DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState();
        JumpTerminalBlockEntity t = ship(level("space_helios"), state);
        engage();
        // The charging terminal's data is saved the way the world stores it.
        CompoundTag saved = t.saveWithoutMetadata(game.server.registryAccess());
        // A second Example is the next server to open the world.
        Example next = new Example("Stowaway", true);
        // The old server's dimension key selects the same level on the new server.
        ServerLevel helios = next.server.getLevel(level("space_helios").dimension());
        helios.setBlock(pos, state, 3);
        JumpTerminalBlockEntity reloaded = new JumpTerminalBlockEntity(pos, state); // the world opened again, not yet ticked
        reloaded.loadWithComponents(saved, next.server.registryAccess());
        // Loaded data alone still reads CHARGING; onLoad in a live level resets it.
        assertEquals(Phase.CHARGING, reloaded.phase());
        helios.setBlockEntity(reloaded);
        reloaded.onLoad();
        assertEquals(Phase.IDLE, reloaded.phase(), "the old world's jump is not this server's");
        next.player.teleportTo(helios, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        next.tick(JumpDrive.CHARGE_TICKS + JumpDrive.TRAVEL_TICKS);
        // Running the full charge and travel time on the new server leaves the player where they
        // were.
        assertEquals(helios, next.player.serverLevel(), "not carried by the old world's jump");
    }
}
