/*
 * Drives the True Abyss from a player's side: the setup lays stone pads and drops the player into
 * the dream, then one test waits for the voyagers, walks into their scene and expects to wake at
 * the saved Helios spot with a codex fact and the return tag gone. The other test spawns stalkers
 * ahead of and behind the player, checks which vanish when seen or struck, and checks that death
 * and respawn lead back into the dream.
 */
package dev.dratalio.abyss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The True Abyss dream: arrival, stalkers, the voyagers' scene and waking back to Helios. */
class AbyssTest {
    private Example game;
    private ServerLevel abyss;

    /** Dry land at the centre (the arrival) and 70 blocks east (the voyagers' site); the player falls into the dream. */
    @BeforeEach
    void dream() {
        // A new Example per test, so dream state never carries over from another test.
        game = new Example("Dreamer", true);
        abyss = game.server.getLevel(TrueAbyss.LEVEL);
        // Two 5x5 stone pads at y 64, around x 0 and around x 70, so the arrival and the voyagers'
        // site have ground one block below y 65.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                abyss.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), 3);
                abyss.setBlock(new BlockPos(70 + x, 64, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // The Helios position and yaw 90 passed here are what the dreamer is expected to wake at;
        // the wake test checks that position once the scene ends.
        AbyssWorld.dream(game.player, abyss, new Vec3(1000.5, 100, 2000.5), 90, 0);
        game.tick(2);
        assertEquals(abyss, game.player.level());
        assertTrue(game.player.position().distanceTo(new Vec3(0.5, 65, 0.5)) < 0.5, "at the arrival");
        // Yaw -90 faces +x, toward the pad at x 70, whatever yaw was passed to dream.
        assertEquals(-90, game.player.getYRot(), 1e-3, "facing the voyagers' site");
    }

    @Test
    void theVoyagersSceneWakesTheDreamerBackAtHelios() throws InterruptedException {
        // 100 ticks give the voyagers time to appear at the site before they are counted.
        game.tick(100);
        // Searches the block at (70,65,0) grown by 6 in every direction, so only voyagers near the
        // site count.
        List<VoyagerEntity> voyagers = abyss.getEntitiesOfClass(VoyagerEntity.class, new AABB(new BlockPos(70, 65, 0)).inflate(6), e -> true);
        assertEquals(4, voyagers.size());
        assertTrue(voyagers.get(0).getItemBySlot(EquipmentSlot.HEAD).is(DratalioItems.DENSUS_SUIT_HELMET.get()));

        // Placing the player 2 blocks from the site's centre is what starts the scene in this
        // test.
        game.player.teleportTo(abyss, 72.5, 65, 0.5, 0, 0);
        game.tick(2);
        Thread.sleep(20);
        // A spoken line is recognised by the translated speaker name followed by " : ", whatever
        // the line says.
        assertTrue(game.client.renderFrame().drawnText().stream().anyMatch(s -> s.startsWith(Component.translatable("voyager.dratalio.speaker").getString() + " : ")));

        // Ticking the total scene length plus the fade covers the whole scene; after it the player
        // must be back in space_helios within 1 block of the saved spot.
        game.tick(Voyagers.total() + AbyssScene.FADE_TICKS);
        assertEquals(Dratalio.id("space_helios"), game.player.level().dimension().location());
        assertTrue(game.player.position().distanceTo(new Vec3(1000.5, 100, 2000.5)) < 1);
        assertTrue(CodexTracker.data(game.player).facts().contains("end_cycle_fled"));
        // Waking is expected to remove the return tag that the death test expects to survive.
        assertFalse(game.player.getPersistentData().contains("dratalio_dream_return"));
    }

    @Test
    void stalkersVanishWhenSeenOrHitAndDeathKeepsTheDream() {
        // The player faces +x, so the stalker at x 30.5 is in view and the one at x -30.5 is
        // behind.
        StalkerEntity ahead = TrueAbyss.STALKER.get().create(abyss);
        ahead.moveTo(new Vec3(30.5, 65, 0.5));
        abyss.addFreshEntity(ahead);
        StalkerEntity behind = TrueAbyss.STALKER.get().create(abyss);
        behind.moveTo(new Vec3(-30.5, 65, 0.5));
        abyss.addFreshEntity(behind);
        game.tick(2);
        assertTrue(ahead.isRemoved(), "looked at");
        assertFalse(behind.isRemoved());
        // Yaw -90 faces +x, toward the player at x 0.5.
        assertEquals(-90, behind.getYRot(), 1e-3, "stares at the player");
        game.player.attack(behind);
        assertTrue(behind.isRemoved(), "hit");

        // 1000 fall damage is far past any health, so the player dies inside the dream.
        game.player.hurt(game.player.damageSources().fall(), 1000);
        // Respawn first puts the new player in the overworld; within 3 ticks it is expected back
        // in the abyss, return tag still set.
        ServerPlayer fresh = game.server.getPlayerList().respawn(game.player, false);
        assertEquals(game.server.overworld(), fresh.level());
        game.tick(3);
        assertEquals(abyss, fresh.level());
        assertTrue(fresh.getPersistentData().contains("dratalio_dream_return"));
    }
}
