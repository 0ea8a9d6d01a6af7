/*
 * Renders client frames to check three client features: the diagnostic overlay, which draws lines
 * only while its setting is on and reports the current dimension and whether the space sky was
 * drawn; chat handling that splits long mod messages into width-limited lines while leaving plain
 * ones and action-bar messages alone; and the ship view key, which moves the camera to an armor
 * stand while piloting until shift hands it back.
 */
package dev.dratalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.ClientConfig;
import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.flight.CruiseData;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.jump.TerminalActionPayload;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The diagnostic overlay, the mod's chat split into lines, and the ship camera on its key. */
class OverlayTest {
    private Example game;

    @BeforeEach
    void start() {
        // Disconnects any client from an earlier test so chat, screen and camera start empty.
        Optional.ofNullable(Minecraft.getInstance()).ifPresent(Minecraft::disconnect);
        game = new Example("Onlooker", true);
    }

    /**
     * Each call renders one new frame, so checks see state as of now.
     */
    private List<String> frame() {
        return game.client.renderFrame().drawnText();
    }

    /**
     * Matches by line prefix, since lines carry values after their label.
     */
    private boolean shows(String start) {
        return frame().stream().anyMatch(line -> line.startsWith(start));
    }

    @Test
    void theDiagnosticOverlayReportsTheSkyWhileSwitchedOn() throws InterruptedException {
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), "/dratalio space terra");
        game.tick(2);
        assertFalse(shows("Dratalio diagnostic"));
        // The overlay setting is global, so the finally block turns it back off even when an
        // assertion fails.
        ClientConfig.OVERLAY.set(true);
        try {
            assertTrue(shows("dim dratalio:space_helios"));
            assertTrue(shows("space sky: drawn"));
            game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), "/dratalio land terra");
            game.tick(2);
            // After landing on terra the test waits 600 ms of real time before the sky is expected
            // to read NOT DRAWN.
            Thread.sleep(600);
            assertTrue(shows("space sky: NOT DRAWN"));
        } finally {
            ClientConfig.OVERLAY.set(false);
        }
    }

    @Test
    void longModMessagesAreSplitIntoChatLines() {
        List<Component> chat = game.client.gui.getChat().messages();
        // 30 words of "word " give a 150-character tail, long enough to need splitting.
        String words = "word ".repeat(30);
        int before = chat.size();
        // A plain literal message stays a single chat entry however long it is.
        game.player.sendSystemMessage(Component.literal(words));
        assertEquals(before + 1, chat.size());
        game.player.sendSystemMessage(Component.translatable("message.dratalio.flight.cruise"));
        assertEquals(before + 2, chat.size());
        // A long mod message becomes more than two lines, each at most 320 pixels wide, the first
        // starting with the mod message's text.
        game.player.sendSystemMessage(Component.translatable("message.dratalio.flight.cruise").append(words));
        List<Component> lines = chat.subList(before + 2, chat.size());
        assertTrue(lines.size() > 2, lines::toString);
        assertTrue(lines.stream().allMatch(line -> game.client.font.width(line.getString()) <= 320), lines::toString);
        assertTrue(lines.get(0).getString().startsWith(Component.translatable("message.dratalio.flight.cruise").getString()));
        // A message sent with true goes to the action bar, so the chat size is expected unchanged.
        game.player.sendSystemMessage(Component.translatable("command.dratalio.information.reset").append(words), true);
        assertEquals(before + 2 + lines.size(), chat.size());
    }

    @Test
    void theShipViewKeyHandsTheCameraToTheShipRig() {
        ServerLevel helios = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        BlockPos pos = new BlockPos(3000, 100, 3000);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helios.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        helios.setBlock(pos, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        game.player.teleportTo(helios, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        game.tick(1);
        // Starts flight the same way as the engine hum test, then waits just past engaging so a
        // ship exists.
        PacketDistributor.sendToServer(new TerminalActionPayload(pos, "flight", ""));
        game.tick(ShipFlight.ENGAGE_TICKS + 4);
        // The first ship in the server's cruise data is taken as the one just launched.
        CruiseShip ship = CruiseData.get(game.server).ships.get(0);

        // Using the ship's anchor block from the client opens its terminal screen.
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(ship.anchor), Direction.UP, ship.anchor, false));
        game.tick(1);
        // The pilot button is found by its translation key, not by position, among the screen's
        // children.
        AbstractWidget pilot = game.client.screen.children().stream().map(AbstractWidget.class::cast)
            .filter(w -> w.getMessage().getContents() instanceof TranslatableContents t
                && t.getKey().equals("terminal.dratalio.flight.pilot")).findFirst().orElseThrow();
        game.client.screen.mouseClicked(pilot.getX() + 1, pilot.getY() + 1, 0);
        assertTrue(FlightClient.piloting());
        // The camera entity is read after a rendered frame; while piloting, the view stays with
        // the player.
        frame();
        assertSame(game.client.player, game.client.cameraEntity);

        // Holding the ship view key for one tick hands the camera to an armor stand.
        FlightClient.SHIP_VIEW.setDown(true);
        game.tick(1);
        FlightClient.SHIP_VIEW.setDown(false);
        frame();
        assertInstanceOf(ArmorStand.class, game.client.cameraEntity);
        assertTrue(ShipCamera.active());
        // Pressing shift for a tick returns the camera to the player.
        game.client.options.keyShift.setDown(true);
        game.tick(1);
        game.client.options.keyShift.setDown(false);
        frame();
        assertSame(game.client.player, game.client.cameraEntity);
    }
}
