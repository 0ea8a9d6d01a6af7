/*
 * Checks that a player who enters a comet's nucleus in the Helios space is moved back out to a set
 * distance and given an outward speed, that the player gets one refusal message, and that the
 * client camera then rolls.
 */
package dev.dratalio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.dratalio.Dratalio;
import dev.dratalio.example.Example;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The comet's nucleus pushes players back, and their camera shakes. */
class CometsTest {

    @Test
    void theNucleusPushesThePlayerOutAndShakesTheCamera() throws InterruptedException {
        Example game = new Example("Stargazer", false);
        game.client.disconnect(); // a rejoin ends the camera effects running (the wake-up scene among them)
        game.client.connect(game.player);
        ServerPlayer p = game.player;
        ServerLevel space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        StarSystemDef helios = Planets.systemById("helios").orElseThrow();
        // Far from the nucleus, one tick and a rendered frame give the baseline camera roll of
        // zero.
        p.teleportTo(space, 0, 0, -9000, 0, 0);
        game.tick(1);
        game.client.renderFrame();
        assertEquals(0f, game.client.gameRenderer.getMainCamera().getRoll());

        for (int push = 0; push < 2; push++) {
            // The nucleus position is taken at the game time of the coming tick, so it matches
            // where the nucleus is when the server tick pushes.
            Vec3 nucleus = Comets.position(helios, Moons.time(space.getGameTime() + 1));
            p.teleportTo(space, nucleus.x + 10, nucleus.y, nucleus.z, 0, 0);
            game.server.tick();
            // The player starts 10 blocks off along +x and ends exactly NUCLEUS_RADIUS + 4 from
            // the centre after one server tick.
            assertEquals(Comets.NUCLEUS_RADIUS + 4, p.position().distanceTo(nucleus), 1e-6);
            assertEquals(1.2, p.getDeltaMovement().length(), 1e-6);
            assertEquals(1.2, p.getDeltaMovement().x, 1e-6, "pushed out along the line from the nucleus");
            // The client tick lets the client take in the push before the next pass.
            game.client.tick();
        }
        assertEquals(1, p.messages().stream().filter(m -> m.getContents() instanceof TranslatableContents t
            && t.getKey().equals("message.dratalio.comet.refusal")).count(), "one refusal per 100 ticks");

        // A short real-time pause comes before the frame that must show a non-zero roll.
        Thread.sleep(100);
        game.client.renderFrame();
        assertNotEquals(0f, game.client.gameRenderer.getMainCamera().getRoll());
    }
}
