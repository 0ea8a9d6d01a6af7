package dev.dratalio.item;

import dev.dratalio.codex.CodexData;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.Planets;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Obelisk Locator.
 *
 * <ul>
 *   <li>In a dimension with an obelisk: bearing and distance to that keystone — the
 *       locator is a compass for exactly what you need to find.</li>
 *   <li>In any other dimension: the nearest obelisk not yet taken, for how many light-years
 *       away. This is the map.</li>
 * </ul>
 *
 * <p>A use also records the planet in the codex.
 */
public class ObeliskLocatorItem extends Item {

    /** Compass rose, clockwise from due north. */
    private static final String[] DIRECTIONS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

    public ObeliskLocatorItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client just returns success, and all messages, sound and codex writes happen on the
        // server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        ServerPlayer sp = (ServerPlayer) player;
        // The cooldown is set server-side only, after the client branch has returned. It spaces
        // uses 20 ticks apart.
        sp.getCooldowns().addCooldown(this, 20);
        level.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.0F, 1.4F);

        CodexData data = CodexTracker.data(sp);
        ResourceKey<Level> dim = level.dimension();
        ObeliskDef here = Planets.obeliskIn(dim);

        if (here != null) {
            // This dimension has a keystone: bearing and distance on the ground.
            double dx = here.x() + 0.5 - sp.getX();
            double dz = here.z() + 0.5 - sp.getZ();
            // atan2(dx, -dz) measures clockwise from north, since north is -Z. A target due east
            // (dx 10, dz 0) gives 90, and due south (dz 10) gives 180.
            double bearing = Math.toDegrees(Math.atan2(dx, -dz));
            // atan2 returns -180..180, so this shifts the result into 0..360 before the rose index
            // and the displayed bearing.
            if (bearing < 0) bearing += 360.0;
            // Adding 22.5 centres each 45-degree sector on its direction, and the modulo folds
            // 337.5 to 360 back onto north. For example, 350 becomes 372.5, then 12.5, giving
            // index 0 ("n").
            String dir = DIRECTIONS[(int) Math.floor(((bearing + 22.5) % 360.0) / 45.0)];
            long dist = Math.round(Math.sqrt(dx * dx + dz * dz));
            sp.displayClientMessage(Component.translatable("message.dratalio.locator.here",
                    Obelisks.numeral(here.index()), String.format("%,d", dist), Math.round(bearing),
                    Component.translatable("message.dratalio.dir." + dir)).withStyle(ChatFormatting.AQUA), false);
            // Being found does not stop the bearing from showing. The compass still points at a
            // keystone already struck.
            if (Obelisks.found(data.facts(), here.index())) {
                sp.displayClientMessage(Component.translatable("message.dratalio.locator.taken")
                        .withStyle(ChatFormatting.GRAY), false);
            }
            // File the planet in the codex.
            if (data.add(Obelisks.obeliskFact(here.planet()))) CodexTracker.sync(sp, false);
        } else {
            // Elsewhere: pick out the nearest keystone not yet struck.
            ObeliskDef target = Obelisks.nearestMissing(data.facts(), dim);
            // A null target means no missing obelisk remains, and this is reported as completion.
            if (target == null) {
                sp.displayClientMessage(Component.translatable("message.dratalio.locator.done")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            } else {
                var planet = Obelisks.planet(target);
                var system = Obelisks.system(target);
                double ly = Obelisks.lightYears(dim, target);
                // Anything under 0.05 ly would round to "0.0" at one decimal, so it is shown as
                // this system instead.
                Component where = ly < 0.05 ? Component.translatable("message.dratalio.locator.this_system")
                        : Component.translatable("message.dratalio.locator.ly", String.format("%.1f", ly));
                sp.displayClientMessage(Component.translatable("message.dratalio.locator.planet",
                        Obelisks.numeral(target.index()), planet.displayName(), system.displayName(), where)
                        .withStyle(ChatFormatting.AQUA), false);
                if (data.add(Obelisks.obeliskFact(target.planet()))) CodexTracker.sync(sp, false);
            }
        }
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.dratalio.obelisk_locator").withStyle(ChatFormatting.GRAY));
    }
}
