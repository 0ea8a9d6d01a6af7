/*
 * Exercises the launch rocket and the grappling hook in a live Example game with both server and
 * client. Each test stands the player on a stone strip with stand, then hands over an item with
 * use, which sets the main hand, ticks once and fires the client-side use, reporting whether the
 * action was consumed. Rocket tests follow the burn through RocketLaunch.TICKS into space_helios,
 * or its end off the planet. Hook tests find hook entities with hooks and check their state, their
 * hit face and their release by jump, by emptying the hand or by losing the anchor block.
 */
package dev.dratalio.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.example.Example;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The launch rocket lifts the player to the system's space; the grappling hook. */
class RocketAndGrappleTest {
    private Example game;

    @BeforeEach
    void start() {
        game = new Example("Climber", true);
        game.player.getInventory().setItem(0, ItemStack.EMPTY);
    }

    private ServerLevel level(String dim) {
        // Resolves a mod dimension from its path through Dratalio.id, as in "terra" or
        // "space_helios".
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
    }

    /** Stands the player on a stone floor at 0,65,0 of that level, looking east. */
    private void stand(ServerLevel level) {
        // The strip runs 15 blocks east, from x -2 to 12, and is 5 wide, so it stays under the
        // player while the hook pulls them east to the wall at x 10.
        for (int x = -2; x <= 12; x++) for (int z = -2; z <= 2; z++)
            level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), 3);
        // Yaw -90 faces east, along +x, and pitch 0 is level.
        game.player.teleportTo(level, 0.5, 65, 0.5, -90, 0);
        game.tick(1);
    }

    private boolean use(ItemStack stack) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The tick lets the new held stack reach the client player, whose hand the client game
        // mode reads.
        game.tick(1);
        return game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND).consumesAction();
    }

    private List<GrappleHookEntity> hooks() {
        // Searches 60 blocks around the player's block and accepts every hook, whoever owns it.
        return game.player.level().getEntitiesOfClass(GrappleHookEntity.class, new AABB(game.player.blockPosition()).inflate(60),
            h -> true);
    }

    @Test
    void rocketLiftsThePlayerFromThePlanetIntoSpace() {
        stand(level("terra"));
        ItemStack rockets = new ItemStack(DratalioItems.LAUNCH_ROCKET.get(), 2);
        // With two rockets in hand, the first use is consumed and spends one, leaving 1.
        assertTrue(use(rockets));
        assertEquals(1, game.player.getMainHandItem().getCount());
        assertTrue(RocketLaunch.launching(game.player));
        // A use while a burn is lit must leave the count at 1.
        use(game.player.getMainHandItem());
        assertEquals(1, game.player.getMainHandItem().getCount(), "no second burn while one is lit");

        // Halfway through the burn the player must be above y 70, five blocks over the floor at
        // 65; after another full TICKS, 1.5 TICKS in all, they must be in space_helios.
        game.tick(RocketLaunch.TICKS / 2);
        assertTrue(game.player.getY() > 70, "rising: y=" + game.player.getY());
        game.tick(RocketLaunch.TICKS);
        assertEquals(level("space_helios"), game.player.level());
    }

    @Test
    void rocketDoesNothingOffAPlanetAndItsRideEndsOnLeavingTheWorld() {
        stand(game.server.overworld());
        ItemStack rocket = new ItemStack(DratalioItems.LAUNCH_ROCKET.get());
        // Used in the overworld, which is not a planet, the rocket is not spent.
        use(rocket);
        assertEquals(1, game.player.getMainHandItem().getCount());

        stand(level("terra"));
        use(rocket);
        // Moved back to the overworld mid-burn, the player must stay there after the burn's time
        // runs out, and launching turns false.
        stand(game.server.overworld());
        game.tick(RocketLaunch.TICKS + 5);
        assertEquals(game.server.overworld(), game.player.level());
        assertFalse(RocketLaunch.launching(game.player));
    }

    @Test
    void hookAttachesPullsAndLetsGo() {
        ServerLevel level = game.server.overworld();
        stand(level);
        // A wall 6 high and 5 wide at x 10, straight ahead of the player at x 0.5.
        for (int y = 65; y <= 70; y++) for (int z = -2; z <= 2; z++)
            level.setBlock(new BlockPos(10, y, z), Blocks.STONE.defaultBlockState(), 3);
        ItemStack hook = new ItemStack(DratalioItems.GRAPPLING_HOOK.get());
        use(hook);
        // Each throw costs one point of durability.
        assertEquals(1, game.player.getMainHandItem().getDamageValue());
        game.tick(8);
        GrappleHookEntity attached = hooks().get(0);
        assertEquals(GrappleHookEntity.PULLING, attached.state());
        // The hook sticks to the wall's west face, the one facing the player.
        assertEquals(Direction.WEST, attached.face());
        game.client.renderFrame();
        game.tick(20);
        // The wall's face is at x 10, so passing 8.5 means the player was dragged most of the way
        // there.
        assertTrue(game.player.getX() > 8.5, "pulled to the wall: x=" + game.player.getX());

        // Holding jump for two ticks releases the hook.
        game.client.options.keyJump.setDown(true);
        game.tick(2);
        game.client.options.keyJump.setDown(false);
        assertTrue(hooks().isEmpty(), "a jump lets go");

        game.player.teleportTo(level, 0.5, 65, 0.5, -90, 0);
        game.tick(12);
        // Two uses 11 ticks apart still leave a single hook for this player.
        use(game.player.getMainHandItem());
        game.tick(11);
        use(game.player.getMainHandItem());
        game.tick(1);
        assertEquals(1, hooks().size(), "one hook per player");
        // With the hook item out of hand, the hook stops pulling and hangs in the SAGGING state.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(8);
        GrappleHookEntity held = hooks().get(0);
        assertEquals(GrappleHookEntity.SAGGING, held.state());
        // Moving half a block east from a hook on the west face lands inside the wall block it
        // clings to.
        BlockPos anchor = BlockPos.containing(held.position().add(0.5, 0, 0));
        level.setBlock(anchor, Blocks.AIR.defaultBlockState(), 3);
        game.tick(1);
        assertTrue(hooks().isEmpty(), "its block gone, the hook lets go");
    }

    @Test
    void hookOnATopFaceSetsTheOwnerDownOnItAndLetsGo() {
        ServerLevel level = game.server.overworld();
        stand(level);
        level.setBlock(new BlockPos(0, 69, 0), Blocks.STONE.defaultBlockState(), 3);
        // Pitch 45 looks down and east from atop the block at y 69, so the throw hits the floor's
        // top face some blocks east.
        game.player.teleportTo(level, 0.5, 70, 0.5, -90, 45);
        use(new ItemStack(DratalioItems.GRAPPLING_HOOK.get()));
        game.tick(4);
        assertEquals(Direction.UP, hooks().get(0).face());
        game.tick(40);
        assertTrue(hooks().isEmpty(), "arrived on top, the hook lets go");
        // Landing beyond x 4 on the floor top at y 65 shows the player was carried toward the hook
        // before it let go.
        assertTrue(game.player.onGround() && game.player.getY() < 65.1 && game.player.getX() > 4,
            "standing on the floor: " + game.player.position());
    }
}
