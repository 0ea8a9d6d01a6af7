/*
 * Turns a beacon in the Helios space into a named Stellar Base through the module item, using the
 * naming screen or a name payload. Checks the server list, the client copy and the chat replies.
 * Cases cover saving across a server restart; refusals outside space, on a ship, and for bad or
 * repeated names or a distant beacon; and removal when the beacon is mined or vanishes.
 */
package dev.dratalio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.client.BaseNameScreen;
import dev.dratalio.client.StellarBasesClient;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A beacon in space named with the Stellar Base module becomes a base; saved, synced, removed. */
class StellarBasesTest {
    /**
     * Each test gets its own world folder, which the restart test opens a second time.
     */
    @TempDir
    Path world;
    private Example game;
    private ServerLevel space;
    private final BlockPos beacon = new BlockPos(3002, 65, 3000);

    @BeforeEach
    void standNextToABeaconInSpace() {
        game = new Example("Baser", false, world);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
        // The player stands on a stone block with the beacon two blocks east, holding two modules
        // so that spending one shows in the count.
        space.setBlock(new BlockPos(3000, 64, 3000), Blocks.STONE.defaultBlockState(), 3);
        space.setBlock(beacon, Blocks.BEACON.defaultBlockState(), 3);
        game.player.teleportTo(space, 3000.5, 65, 3000.5, 0, 0);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DratalioItems.STELLAR_BASE_MODULE.get(), 2));
        game.tick(2);
    }

    private void useBeacon(BlockPos pos) {
        // Right-clicks the top face of the block at pos from the client, with the main hand.
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private String lastKey() {
        List<Component> messages = game.player.messages();
        // Key of the newest chat message, which must be translatable.
        return ((TranslatableContents) messages.get(messages.size() - 1).getContents()).getKey();
    }

    @Test
    void namesABaseThroughItsScreenThenLosesItWhenTheBeaconIsMined() {
        useBeacon(beacon);
        BaseNameScreen screen = assertInstanceOf(BaseNameScreen.class, game.client.screen);
        // The typed name has a space on each side and a section sign, the game's formatting
        // character; the saved name is plain Alpha.
        for (char c : " Alpha\u00A7 ".toCharArray()) {
            screen.charTyped(c, 0);
        }
        // 257 is GLFW's Enter key, which submits the screen.
        screen.keyPressed(257, 0, 0);
        game.tick(2);

        assertNull(game.client.screen);
        List<Component> messages = game.player.messages();
        assertEquals("Base stellaire Alpha enregistree", messages.get(messages.size() - 1).getString(), "message.dratalio.base.saved, with the name");
        assertEquals(1, game.player.getMainHandItem().getCount());
        assertEquals(List.of(new StellarBases.Base("dratalio:space_helios", beacon, "Alpha")), StellarBases.all(game.server));
        assertEquals("Alpha", StellarBasesClient.inSystem(Planets.systemById("helios").orElseThrow()).get(0).name());

        // Mining the beacon removes the base on server and client within a tick, and one module
        // item drops within two blocks.
        game.player.gameMode.destroyBlock(beacon);
        game.tick(1);
        assertTrue(StellarBases.all(game.server).isEmpty());
        assertTrue(StellarBasesClient.inSystem(Planets.systemById("helios").orElseThrow()).isEmpty());
        assertEquals(1, space.getEntitiesOfClass(ItemEntity.class, new AABB(beacon).inflate(2),
            e -> e.getItem().is(DratalioItems.STELLAR_BASE_MODULE.get())).size());
    }

    @Test
    void aNamedBaseSurvivesARestartOfTheServer() {
        // The payload registers Delta; a new game on the same folder after stopServer finds it
        // again.
        PacketDistributor.sendToServer(new StellarBases.NamePayload(beacon, "Delta"));
        game.server.stopServer();
        Example again = new Example("Baser", false, world);
        assertEquals(List.of(new StellarBases.Base("dratalio:space_helios", beacon, "Delta")), StellarBases.all(again.server));
    }

    @Test
    void refusesOutsideSpaceTwiceAndBadNamesAndDropsVanishedBeacons() {
        ServerLevel overworld = game.server.overworld();
        BlockPos home = new BlockPos(3, 80, 0);
        // A beacon in the overworld opens no screen and answers not_space.
        overworld.setBlock(home, Blocks.BEACON.defaultBlockState(), 3);
        game.player.teleportTo(overworld, 1.5, 80, 0.5, 0, 0);
        game.tick(2);
        useBeacon(home);
        assertNull(game.client.screen);
        assertEquals("message.dratalio.base.not_space", lastKey());

        game.player.teleportTo(space, 3000.5, 65, 3000.5, 0, 0);
        game.tick(2);
        // A name made only of a formatting sign and blank characters is refused, as is a beacon 20
        // blocks from the player's spot, so no base exists yet.
        PacketDistributor.sendToServer(new StellarBases.NamePayload(beacon, "\u00A7 \n"));
        BlockPos far = beacon.offset(0, 0, 20);
        space.setBlock(far, Blocks.BEACON.defaultBlockState(), 3);
        PacketDistributor.sendToServer(new StellarBases.NamePayload(far, "Far"));
        assertTrue(StellarBases.all(game.server).isEmpty());
        // The first good name wins: Gamma for the same beacon is ignored, and only one module is
        // spent.
        PacketDistributor.sendToServer(new StellarBases.NamePayload(beacon, "Beta"));
        PacketDistributor.sendToServer(new StellarBases.NamePayload(beacon, "Gamma"));
        assertEquals("Beta", StellarBases.all(game.server).get(0).name());
        assertEquals(1, game.player.getMainHandItem().getCount());

        // Using a beacon that is already a base answers already, with no screen.
        useBeacon(beacon);
        assertNull(game.client.screen);
        assertEquals("message.dratalio.base.already", lastKey());

        // A beacon 12 blocks west with a jump terminal beside it is refused as being on a ship.
        BlockPos docked = beacon.offset(-12, 0, 0);
        space.setBlock(docked, Blocks.BEACON.defaultBlockState(), 3);
        space.setBlock(docked.offset(-1, 0, 0), DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        useBeacon(docked);
        assertEquals("message.dratalio.base.on_ship", lastKey());

        game.player.setGameMode(GameType.CREATIVE);
        // The beacon is replaced by air, not mined; within 100 ticks the base is gone from server
        // and client.
        space.setBlock(beacon, Blocks.AIR.defaultBlockState(), 3);
        game.tick(100);
        assertTrue(StellarBases.all(game.server).isEmpty());
        assertTrue(StellarBasesClient.inSystem(Planets.systemById("helios").orElseThrow()).isEmpty());
    }
}
