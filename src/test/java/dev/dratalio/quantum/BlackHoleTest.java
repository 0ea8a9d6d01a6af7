/*
 * Checks the black hole in space_abyssus against a creative player, first on foot and then aboard
 * a cruise ship. at teleports the player to a chosen z at x 0.5 and ticks, so each step places the
 * player at a set distance along that axis. keys reads back, in order, the translation keys of
 * every message received. Each test puts a stone block at 0,64,0 in the True Abyss for arrivals to
 * stand on. Tests run in method-name order.
 */
package dev.dratalio.quantum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.client.BlackHoleClient;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.example.Example;
import dev.dratalio.flight.CruiseData;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.jump.TerminalActionPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The black hole of abyssus (radius 300) warns, pulls and swallows players and ships into the True Abyss. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BlackHoleTest {
    private Example game;
    private ServerLevel hole;

    @BeforeEach
    void start() {
        game = new Example("Faller", true);
        game.player.setGameMode(GameType.CREATIVE);
        hole = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_abyssus")));
        game.server.getLevel(TrueAbyss.LEVEL).setBlock(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), 3);
    }

    /**
     * Messages that do not carry a translation key are left out.
     */
    private List<String> keys() {
        return game.player.messages().stream().map(m -> m.getContents())
            .filter(c -> c instanceof TranslatableContents).map(c -> ((TranslatableContents) c).getKey()).toList();
    }

    private void at(double z, int ticks) {
        game.player.teleportTo(hole, 0.5, 0, z, 0, 0);
        game.tick(ticks);
    }

    @Test
    void fallsOnFootThroughTheHorizonIntoTheAbyss() {
        // At z 5000 the player records FACT_SEEN but is not yet warned of the pull.
        at(5000, 2);
        assertTrue(CodexTracker.data(game.player).facts().contains(BlackHole.FACT_SEEN));
        assertFalse(keys().contains("message.dratalio.blackhole.pull"));
        // At 1500 the warning comes, and six ticks move the player below z 1499.
        at(1500, 6);
        assertTrue(keys().contains("message.dratalio.blackhole.pull"));
        assertTrue(game.player.getZ() < 1499, "pulled in");
        // A trip out to 2100 and back brings no second warning, but 3000 does, so the warning
        // resets somewhere beyond 2100 and no farther out than 3000.
        at(2100, 2);
        at(1500, 2);
        assertEquals(1, keys().stream().filter("message.dratalio.blackhole.pull"::equals).count(), "told once");
        at(3000, 2);
        at(1500, 2);
        assertEquals(2, keys().stream().filter("message.dratalio.blackhole.pull"::equals).count(), "told again after leaving");
        // The no-return message comes at 450, before the client overlay, which appears at 250.
        at(450, 2);
        assertTrue(keys().contains("message.dratalio.blackhole.no_return"));
        assertFalse(BlackHoleClient.covering());

        at(250, 2);
        assertTrue(BlackHoleClient.covering());
        // The swap comes between 100 and 125 ticks after the overlay starts; until then the player
        // stays in the hole's level.
        game.tick(100);
        assertEquals(hole, game.player.level(), "held until the swap");
        game.tick(25);
        assertEquals(TrueAbyss.LEVEL, game.player.level().dimension());
        assertTrue(game.player.position().distanceTo(new Vec3(0.5, 65, 0.5)) < 0.5, "on the arrival pad");
        // A return point is stored in persistent data on arrival.
        assertTrue(game.player.getPersistentData().contains("dratalio_dream_return"));
        // FACT_HORIZON is recorded within the next 80 ticks, while the after message has not yet
        // come.
        game.tick(80);
        assertTrue(CodexTracker.data(game.player).facts().contains(BlackHole.FACT_HORIZON));
        assertFalse(keys().contains("message.dratalio.blackhole.after"));
    }

    /** A small ship cruising from z=900 toward the hole, the player aboard; returns it. */
    private CruiseShip cruise() {
        // A 3x3 stone deck under the terminal at z 900, plus a two-high stone column at its
        // north-east corner.
        BlockPos terminal = new BlockPos(0, 0, 900);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                hole.setBlock(terminal.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        hole.setBlock(terminal, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        hole.setBlock(terminal.offset(1, 0, -1), Blocks.STONE.defaultBlockState(), 3);
        hole.setBlock(terminal.offset(1, 1, -1), Blocks.STONE.defaultBlockState(), 3);
        // The player stands on the deck one block east of the terminal.
        game.player.teleportTo(hole, 1.5, 0, 900.5, 0, 0);
        game.tick(2);
        PacketDistributor.sendToServer(new TerminalActionPayload(terminal, "flight", ""));
        game.tick(10);
        assertEquals(1, CruiseData.get(game.server).ships.size(), "cruising");
        return CruiseData.get(game.server).ships.get(0);
    }

    @Test
    void pullsACruisingShipAndSendsItsCrewThroughTheAbyss() {
        cruise();
        // Within 300 ticks the ship reaches the hole: the crew is warned, the ship leaves the
        // cruise list and the player lands in the True Abyss.
        game.tick(300);
        assertTrue(keys().contains("message.dratalio.blackhole.no_return"));
        assertTrue(CruiseData.get(game.server).ships.isEmpty(), "parked beyond");
        assertEquals(TrueAbyss.LEVEL, game.player.level().dimension());
        CompoundTag back = game.player.getPersistentData().getCompound("dratalio_dream_return");
        ServerLevel helios = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        // The return point is read as a position in space_helios, and the block just below it must
        // be stone.
        assertTrue(helios.getBlockState(BlockPos.containing(back.getDouble("x"), back.getDouble("y") - 1, back.getDouble("z")))
            .is(Blocks.STONE), "the crew's place on the parked deck");
        assertTrue(CodexTracker.data(game.player).facts().contains(BlackHole.FACT_HORIZON));
    }

    @Test
    void aShipSavedMidFallKeepsItsCrossing() {
        CruiseShip s = cruise();
        // Ticks one at a time until horizon turns nonzero, giving up after 300; five more ticks
        // put the crossing under way.
        for (int t = 0; t < 300 && s.horizon == 0; t++) game.tick(1);
        game.tick(5);
        assertTrue(s.horizon > 0, "crossing");
        // A save and load round trip keeps horizon.
        assertEquals(s.horizon, CruiseShip.load(s.save()).horizon);
    }
}
