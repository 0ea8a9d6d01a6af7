/*
 * Checks the helmet HUD marker that points to the ship whose jump terminal the wearer last used.
 * useTerminal builds a three-block stone strip with a terminal on it, 200 blocks along z from the
 * first system's arrival point. It equips the space-suit helmet and right-clicks the terminal. The
 * tests then move the player and search the text drawn in one rendered client frame. The wake-up
 * scene is switched off before each game starts and switched back on after each test, because the
 * setting outlives a single test.
 */
package dev.dratalio.flight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.ClientConfig;
import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.jump.TerminalActionPayload;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The helmet's marker pointing to the ship whose terminal the wearer last used. */
class ShipBeaconTest {
    /**
     * useTerminal sets these fields, so every test must call it first.
     */
    Example game;
    ServerLevel space;
    BlockPos t;

    /** A small hull whose terminal the helmeted player uses. */
    void useTerminal(String name, String dimension) {
        ClientConfig.WAKE_UP.set(false); // the join's wake-up scene would hide the HUD
        game = new Example(name, false);
        space = level("space_helios");
        ServerLevel at = level(dimension);
        // The arrival point is rounded to its block, then moved 200 blocks along z, in whichever
        // dimension the test passes.
        t = BlockPos.containing(SpaceTravel.arrivalPoint(Planets.SYSTEMS.get(0), true)).offset(0, 0, 200);
        for (int x = -1; x <= 1; x++) at.setBlock(t.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        at.setBlock(t, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        game.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DratalioItems.SPACE_SUIT_HELMET.get()));
        game.player.teleportTo(at, t.getX() + 1.5, t.getY(), t.getZ() + 0.5, 0, 0);
        // An empty-hand use on the terminal's top face stands in for a right-click, and that use
        // is what the marker follows.
        game.player.gameMode.useItemOn(game.player, at, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(t), Direction.UP, t, false));
    }

    ServerLevel level(String id) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(id)));
    }

    @AfterEach
    void wakeUpSceneBack() {
        ClientConfig.WAKE_UP.set(true);
    }

    String hud() {
        // Joins all the text drawn in one frame with "|", so a contains check can match within one
        // string and a failure prints the whole HUD.
        return String.join("|", game.client.renderFrame().drawnText());
    }

    @Test
    void helmetPointsToTheShipHereOrNamesItsWorld() {
        useTerminal("Owner", "space_helios");
        game.player.teleportTo(space, t.getX() + 40.5, t.getY() - 1.12, t.getZ() + 0.5, 0, 0); // eyes level with it
        game.tick(20);
        // The marker line is the label, two spaces, then the distance rounded to metres: 40 blocks
        // along x reads "  40 m".
        assertTrue(hud().contains(Component.translatable("hud.dratalio.ship_marker").getString() + "  40 m"), this::hud);

        // In another dimension the marker drops the distance and names the ship's world instead.
        game.player.teleportTo(game.server.overworld(), 0.5, 100, 0.5, 0, 0);
        game.tick(20);
        assertTrue(hud().contains(Component.translatable("hud.dratalio.ship_marker_elsewhere", "Helios").getString()), this::hud);

        game.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        game.tick(20);
        assertFalse(hud().contains(Component.translatable("hud.dratalio.ship_marker").getString()), "helmet off: marker cleared");
    }

    @Test
    void markerFollowsTheShipFromThePlanetIntoCruise() {
        useTerminal("Skipper", "terra");
        // The "flight" action moves the hull from terra into cruise slot 0, and the marker must
        // then follow the cruise ship's position.
        PacketDistributor.sendToServer(new TerminalActionPayload(t, "flight", ""));
        game.tick(1);
        CruiseShip ship = CruiseData.get(game.server).bySlot(0);
        assertNotNull(ship);
        // Starting 60 blocks along -x from the ship, at the same eye offset as the first test, the
        // marker reads "  60 m".
        Vec3 out = ship.position().add(-60, -1.12, 0);
        game.player.teleportTo(space, out.x, out.y, out.z, 0, 0);
        game.tick(20);
        assertTrue(hud().contains(Component.translatable("hud.dratalio.ship_marker").getString() + "  60 m"), this::hud);
    }
}
