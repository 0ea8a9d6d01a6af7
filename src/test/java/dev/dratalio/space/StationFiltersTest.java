/*
 * Builds sealed stone rooms with a station filter in one wall and reads the filter's status from
 * right-click messages. A room is held when its hull touches a named Stellar Base in space, and it
 * opens after a breach; other cases give the reason a room is not held. The filter's LIT state,
 * the measured volume and whether the player counts as inside follow the status.
 */
package dev.dratalio.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.StationFilterBlock;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A sealed room whose hull reaches a Stellar Base is held by its filter; right-click tells the status. */
class StationFiltersTest {
    /**
     * Recreated with its Helios space level before each test.
     */
    private Example game;
    private ServerLevel space;

    @BeforeEach
    void start() {
        game = new Example("Filterer", true);
        game.player.setGameMode(GameType.CREATIVE);
        space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
    }

    /** A stone shell around 3x3x3 air with its corner at {@code o}; the filter sits in the wall at o+(2,2,0). */
    private BlockPos room(ServerLevel level, BlockPos o) {
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    // Cells on any face of the 5x5x5 cube are stone and the rest are air, so the
                    // room holds 3x3x3 = 27 air blocks.
                    boolean wall = x == 0 || y == 0 || z == 0 || x == 4 || y == 4 || z == 4;
                    level.setBlock(o.offset(x, y, z), (wall ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                }
            }
        }
        // (2,2,0) is the middle of the z=0 face, so the filter replaces a wall block.
        BlockPos filter = o.offset(2, 2, 0);
        level.setBlock(filter, DratalioBlocks.STATION_FILTER.get().defaultBlockState(), 3);
        return filter;
    }

    /** Right-clicks the filter with an empty hand and returns the status message it shows. */
    private TranslatableContents ask(BlockPos filter) {
        // The hand is emptied so the click reaches the filter and does not use a held item such as
        // the base module.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(filter), Direction.NORTH, filter, false));
        List<Component> messages = game.player.messages();
        // The status is read from the newest chat message, which must be translatable.
        return (TranslatableContents) messages.get(messages.size() - 1).getContents();
    }

    @Test
    void holdsARoomLinkedToABaseUntilItsHullIsBreached() {
        BlockPos o = new BlockPos(-3000, 60, -3000);
        BlockPos filter = room(space, o);
        // x 5 lies just outside the x 4 wall, so the beacon touches the hull from outside.
        BlockPos beacon = o.offset(5, 2, 2);
        space.setBlock(beacon, Blocks.BEACON.defaultBlockState(), 3);
        game.player.teleportTo(space, o.getX() + 2.5, o.getY() + 1, o.getZ() + 2.5, 0, 0);
        // Standing beside the beacon with the base module, the player's name payload makes the
        // beacon a base named Outpost.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DratalioItems.STELLAR_BASE_MODULE.get()));
        game.tick(2);
        PacketDistributor.sendToServer(new StellarBases.NamePayload(beacon, "Outpost"));
        game.tick(5);

        assertEquals("message.dratalio.filter.active", ask(filter).getKey());
        assertEquals(27, StationFilters.volume(space, filter));
        assertTrue(space.getBlockState(filter).getValue(StationFilterBlock.LIT));
        assertTrue(StationFilters.inside(game.player));

        // Removing the middle of the roof at (2,4,2) opens the room. Within 5 ticks the player is
        // warned of the breach, and the filter turns open and unlit.
        game.player.gameMode.destroyBlock(o.offset(2, 4, 2));
        game.tick(5);
        List<Component> messages = game.player.messages();
        assertTrue(messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t
            && t.getKey().equals("message.dratalio.filter.breach")));
        assertEquals("message.dratalio.filter.open", ask(filter).getKey());
        assertFalse(space.getBlockState(filter).getValue(StationFilterBlock.LIT));
        assertFalse(StationFilters.inside(game.player));
    }

    @Test
    void tellsWhyARoomIsNotHeld() {
        // Three failing cases: a room with no base beside it, a filter shut in by stone on all six
        // sides, and a room in the overworld.
        BlockPos lone = room(space, new BlockPos(-3100, 60, -3000));
        BlockPos buried = new BlockPos(-3200, 60, -3000);
        for (Direction d : Direction.values()) {
            space.setBlock(buried.relative(d), Blocks.STONE.defaultBlockState(), 3);
        }
        space.setBlock(buried, DratalioBlocks.STATION_FILTER.get().defaultBlockState(), 3);
        BlockPos home = room(game.server.overworld(), new BlockPos(-3000, 60, -3000));
        // The player stands inside the lone room, whose corner is at x -3100, z -3000.
        game.player.teleportTo(space, -3097.5, 61, -2997.5, 0, 0);
        game.tick(5);

        assertEquals("message.dratalio.filter.no_base", ask(lone).getKey());
        assertEquals("message.dratalio.filter.no_room", ask(buried).getKey());
        // The overworld room is asked about from inside it.
        game.player.teleportTo(game.server.overworld(), -2997.5, 61, -2997.5, 0, 0);
        game.tick(5);
        assertEquals("message.dratalio.filter.not_space", ask(home).getKey());
    }
}
