package dev.dratalio.item;

import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The launch rocket. Used on a planet, it lights the burn that carries the player to the
 * system's space (see {@link RocketLaunch}); one rocket is spent per launch.
 */
public class LaunchRocketItem extends Item {

    public LaunchRocketItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only a planet has a space to launch into; anywhere else the rocket does nothing.
        Optional<PlanetDef> planet = Planets.byDimension(level.dimension());
        // Checked on both sides, so client and server both fail the use off a planet.
        if (planet.isEmpty()) return InteractionResultHolder.fail(stack);
        if (!level.isClientSide) {
            // The cast holds because this branch runs only on the server, where players are
            // ServerPlayers.
            ServerPlayer sp = (ServerPlayer) player;
            // A player already mid-burn keeps the rocket.
            if (RocketLaunch.launching(sp)) return InteractionResultHolder.fail(stack);
            // The burn starts before the rocket is taken, so a stack is only spent on a launch
            // that began.
            RocketLaunch.start(sp, planet.get());
            // consume leaves the stack whole for creative players.
            stack.consume(1, player);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
