/*
 * Runs /dratalio commands as a player in fresh example games and checks the reply lines, the
 * resulting dimension, position and facing, and the codex facts. A game created with true is used
 * for the operator commands. The guest, created with false, gets a single refusal line for each of
 * those commands and is left where it was. Listing, travel, event and codex commands are each
 * checked, including their replies for unknown names.
 */
package dev.dratalio.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.client.CodexClient;
import dev.dratalio.codex.CodexEntries;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.example.Example;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Listings, travel and events: /dratalio as a player types it. */
class DratalioCommandsTest {

    private static List<String> run(Example game, String command) {
        // Counts the messages first so only the lines produced by this command are returned, as
        // plain strings.
        int before = game.player.messages().size();
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), command);
        List<Component> all = game.player.messages();
        return all.subList(before, all.size()).stream().map(Component::getString).toList();
    }

    private static ServerLevel level(Example game, String id) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(id)));
    }

    private static String dim(Example game) {
        // Returns only the path of the dimension id, without its namespace, for example
        // space_vesta.
        return game.player.level().dimension().location().getPath();
    }

    @Test
    void listingsAreOpenToEveryone() {
        Example game = new Example("Lister", false);

        List<String> galaxy = run(game, "/dratalio galaxy");
        assertEquals("Galaxie : 4 systemes, 9 planetes (graine 1789)", galaxy.get(0));
        // The header counts 4 systems, yet only 3 system lines follow it; the hidden one is not
        // listed from outside.
        assertEquals(4, galaxy.size(), "the hidden system stays unlisted from outside: " + galaxy);
        // From the overworld no distances are shown, so no system line contains the " al" suffix.
        assertTrue(galaxy.stream().anyMatch(l -> l.startsWith(" vesta : etoile ") && l.contains("3 planetes")
                && !l.contains(" al")), galaxy::toString);

        game.player.teleportTo(level(game, "space_tenebris"), 0, 64, -9000, 0, 0);
        galaxy = run(game, "/dratalio galaxy");
        // Inside space_tenebris, the current system is marked with "<- ici" and the others end
        // with their distance in " al".
        assertTrue(galaxy.stream().anyMatch(l -> l.startsWith(" tenebris :") && l.endsWith("<- ici")), galaxy::toString);
        assertTrue(galaxy.stream().anyMatch(l -> l.startsWith(" helios :") && l.endsWith(" al")), galaxy::toString);

        List<String> planets = run(game, "/dratalio planets vesta");
        // One header line and three planet lines for vesta.
        assertEquals(4, planets.size(), planets::toString);
        assertTrue(planets.get(0).startsWith("== ") && planets.get(0).endsWith("=="), planets::toString);
        assertTrue(planets.stream().anyMatch(l -> l.startsWith(" toxar (") && l.contains("dangers=toxic")
                && l.contains("dim=dratalio:toxar")), planets::toString);
        // With no system named, all systems are listed: 13 lines in all.
        assertEquals(13, run(game, "/dratalio planets").size());
        assertTrue(run(game, "/dratalio planets nowhere").contains("Systeme inconnu : nowhere"));

        List<String> compass = run(game, "/dratalio compass");
        assertEquals(3, compass.size(), compass::toString);
        assertTrue(compass.get(0).startsWith("Etoile ") && compass.get(0).contains(" blocs, "), compass::toString);

        game.player.teleportTo(game.server.overworld(), 0, 64, 0, 0, 0);
        // The compass answers only in a space dimension; in the overworld it gives a single
        // refusal line.
        assertEquals(List.of("Tu n'es pas dans l'espace."), run(game, "/dratalio compass"));
    }

    @Test
    void operatorsTravelBetweenSystemsPlanetsAndObelisks() {
        Example game = new Example("Warden", true);

        assertTrue(run(game, "/dratalio system vesta").contains("Espace : systeme Vesta"));
        assertEquals("space_vesta", dim(game));
        // The player arrives at least 9000 blocks from the origin on the negative Z side. Yaw 0
        // looks toward +Z, back toward the origin.
        assertTrue(game.player.position().length() >= 9000 && game.player.getZ() < 0);
        assertEquals(0, game.player.getYRot(), 0.01, "faces the star");
        assertTrue(run(game, "/dratalio system nowhere").contains("Systeme inconnu : nowhere"));

        assertTrue(run(game, "/dratalio tp cryos").contains("Entree dans l'atmosphere de Cryos"));
        assertEquals("cryos", dim(game));
        // Entering cryos puts the player at 0, 850, 0 with slow falling.
        assertEquals(new Vec3(0, 850, 0), game.player.position());
        assertNotNull(game.player.getEffect(MobEffects.SLOW_FALLING));
        assertTrue(run(game, "/dratalio tp nowhere").contains("Planete inconnue : nowhere"));

        // With stone at y=70 on terra, landing puts the player at 72 above the block's centre.
        level(game, "terra").setBlock(new BlockPos(0, 70, 0), Blocks.STONE.defaultBlockState(), 3);
        run(game, "/dratalio land terra");
        assertEquals("terra", dim(game));
        assertEquals(new Vec3(0.5, 72, 0.5), game.player.position());
        run(game, "/dratalio land aqualis");
        assertEquals("aqualis", dim(game));
        // Aqualis has no block placed here, so landing there becomes an atmospheric entry at 850.
        assertEquals(850, game.player.getY(), "no ground: an atmospheric entry instead");

        PlanetDef terra = Planets.byId("terra").orElseThrow();
        assertTrue(run(game, "/dratalio space terra").contains("Espace : systeme Helios"));
        assertEquals("space_helios", dim(game));
        // Leaving terra puts the player within one block of terra's exit radius from its position
        // in space.
        assertEquals(terra.exitRadius(), game.player.position().distanceTo(terra.spacePos()), 1.0);

        List<String> obelisks = run(game, "/dratalio obelisks");
        assertEquals(9, obelisks.size());
        assertEquals(" Cle I : terra (helios), x=240 z=-160", obelisks.get(0));

        // With stone placed 11 blocks west of the obelisk at x=240, the player lands at 229.5, 91,
        // -159.5. Yaw 270 looks toward +X, which is east.
        level(game, "terra").setBlock(new BlockPos(229, 90, -160), Blocks.STONE.defaultBlockState(), 3);
        run(game, "/dratalio obelisk terra");
        assertEquals("terra", dim(game));
        assertEquals(new Vec3(229.5, 91, -159.5), game.player.position());
        assertEquals(270, game.player.getYRot(), 0.01, "looks east, back at the obelisk");
        assertTrue(run(game, "/dratalio obelisk nowhere").contains("Pas d'obelisque sur : nowhere"));
    }

    @Test
    void operatorsTriggerEventsOthersAreRefused() {
        Example game = new Example("Herald", true);

        assertEquals(List.of("L'astre arrive dans 10 s"), run(game, "/dratalio astre"));

        // No meteors are offered in the overworld or on cryos; on toxar they run until the end of
        // the night.
        assertTrue(run(game, "/dratalio meteors").get(0).startsWith("Pas d'etoiles filantes ici"));
        game.player.teleportTo(level(game, "cryos"), 0, 100, 0, 0, 0);
        assertTrue(run(game, "/dratalio meteors").get(0).startsWith("Pas d'etoiles filantes ici"));
        game.player.teleportTo(level(game, "toxar"), 0, 100, 0, 0, 0);
        assertEquals(List.of("Etoiles filantes sur Toxar jusqu'a la fin de la nuit."), run(game, "/dratalio meteors"));

        assertEquals(List.of(Component.translatable("command.dratalio.information.unlocked").getString()), run(game, "/dratalio information unlockall"));
        assertTrue(CodexTracker.data(game.player).facts().containsAll(CodexEntries.allFacts()));
        // Right after unlockall, with no tick in between, the client's facts already equal the
        // server's.
        assertEquals(CodexTracker.data(game.player).facts(), CodexClient.facts());
        run(game, "/dratalio information reset");
        // Reset removes end_cycle, but planet:toxar comes back at once because the player is
        // standing on toxar.
        assertFalse(CodexTracker.data(game.player).facts().contains("end_cycle"));
        assertTrue(CodexTracker.data(game.player).facts().contains("planet:toxar"), "rediscovered where it stands");
        assertEquals(CodexTracker.data(game.player).facts(), CodexClient.facts());

        Example guest = new Example("Guest", false);
        // Copies the guest's facts before the commands, so the final comparison can catch any
        // change to the live set.
        Set<String> facts = Set.copyOf(CodexTracker.data(guest.player).facts());
        for (String command : new String[] {"astre", "meteors", "information unlockall", "system vesta",
                "tp terra", "land terra", "space terra", "obelisks", "obelisk terra"}) {
            List<String> said = run(guest, "/dratalio " + command);
            // Every command gives exactly one line for the guest, and none of them is the success
            // reply of astre or meteors.
            assertEquals(1, said.size(), command);
            assertFalse(said.get(0).startsWith("L'astre") || said.get(0).startsWith("Pas d'etoiles"), command);
        }
        // None of the travel commands moved the guest, and its codex facts are unchanged.
        assertEquals("overworld", dim(guest));
        assertEquals(facts, CodexTracker.data(guest.player).facts());
    }
}
