/*
 * Upgrades a core item held in the other hand through a fixed chain of steps. Each step needs a
 * minimum transmuter tier and a count of one plate item. When that hand holds no known core, use
 * opens the transmuter screen on the client instead. Otherwise use picks the step with stepFor,
 * then rejects a too-low tier or too few plates with a message. On the server it then takes the
 * plates, swaps one core for the step's result, plays a sound and starts a cooldown, and players
 * with instabuild pay nothing.
 */
package dev.dratalio.item;

import dev.dratalio.client.TransmuterScreen;
import dev.dratalio.print.MatterPrinting;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Transmutateur.
 *  Avec un noyau dans l'autre main, clic droit le fait evoluer contre des
 *  plaques (sauf en creatif), puis cooldown ; sans noyau, ouvre l'ecran. */
public class TransmuterItem extends Item {

    public static final String PREFIX = "transmuter_";
    public static final int MAX_TIER = 3;
    /**
     * In ticks; 40 is two seconds at the normal 20 ticks per second.
     */
    private static final int COOLDOWN = 40;

    /** evolution : noyau source -> cible, niveau mini, plaque, quantite. */
    public record Step(String from, String to, int tier, String cost, int count) {
        /**
         * Parses a full namespaced id, so a result outside the mod, like minecraft:nether_star,
         * resolves as well.
         */
        public Item item(String id) {
            return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        }
    }

    /**
     * stepFor takes the first match, and every from id appears once here, so each core has at most
     * one step.
     */
    public static final List<Step> STEPS = List.of(
            new Step("dratalio:core", "dratalio:proton_charged_core", 1,
                    "dratalio:feramium_plate_2", 1),
            new Step("dratalio:proton_charged_core", "dratalio:proton_overcharged_core", 2,
                    "dratalio:orichalcum_plate_2", 1),
            new Step("dratalio:proton_overcharged_core", "dratalio:limit_mass_core", 3,
                    "dratalio:densus_plate_2", 1),
            // alchimie : noyau de masse limite -> etoile du Nether.
            new Step("dratalio:limit_mass_core", "minecraft:nether_star", 3,
                    "dratalio:neutron_matter_plate_2", 1));

    private final int tier;

    public TransmuterItem(int tier, Properties props) {
        super(props);
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    /**
     * Returns null for an empty stack or for a stack matching no step's from id.
     */
    private static Step stepFor(ItemStack stack) {
        for (Step s : STEPS) {
            if (!stack.isEmpty() && stack.is(s.item(s.from()))) {
                return s;
            }
        }
        return null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack tool = player.getItemInHand(hand);
        // The core is read from whichever hand did not trigger the use, so the tool works from
        // either hand.
        InteractionHand other = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack core = player.getItemInHand(other);
        Step step = stepFor(core);
        boolean client = level.isClientSide();

        if (step == null) {
            // sans noyau : ouvre l'ecran du transmutateur.
            if (client) {
                TransmuterScreen.open(tier);
            }
            return InteractionResultHolder.sidedSuccess(tool, client);
        }
        // Example: a tier 2 transmuter facing a proton_overcharged_core needs tier 3, so it fails
        // with 3 in the message.
        if (tier < step.tier()) {
            if (!client) {
                player.displayClientMessage(Component.translatable(
                        "message.dratalio.transmuter.tier", step.tier()), true);
            }
            return InteractionResultHolder.fail(tool);
        }
        Item cost = step.item(step.cost());
        boolean free = player.getAbilities().instabuild;
        if (!free && MatterPrinting.count(
                player.getInventory(), cost) < step.count()) {
            if (!client) {
                player.displayClientMessage(Component.translatable(
                        "message.dratalio.transmuter.cost", step.count(),
                        new ItemStack(cost).getHoverName()), true);
            }
            return InteractionResultHolder.fail(tool);
        }
        if (!client) {
            if (!free) {
                MatterPrinting.take(player.getInventory(), cost, step.count());
            }
            // Only one core is converted per use, even from a larger stack.
            ItemStack out = new ItemStack(step.item(step.to()));
            // The name is read now because Inventory.add can move the stack's count into the
            // inventory and leave out empty.
            Component made = out.getHoverName();
            core.shrink(1);
            // If that was the last core, the result takes over its hand slot; otherwise it goes to
            // the inventory, or is dropped when it does not fit.
            if (core.isEmpty()) {
                player.setItemInHand(other, out);
            } else if (!player.getInventory().add(out)) {
                player.drop(out, false);
            }
            // Pitch rises with the step's tier: 1.1 at tier 1, 1.5 at tier 3.
            level.playSound(null, player.blockPosition(),
                    SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.8f, 0.9f + 0.2f * step.tier());
            // The cooldown is set only after a completed transmutation, not on a failed attempt or
            // when the screen opens.
            player.getCooldowns().addCooldown(this, COOLDOWN);
            player.displayClientMessage(Component.translatable(
                    "message.dratalio.transmuter.done", made), true);
        }
        return InteractionResultHolder.sidedSuccess(tool, client);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.dratalio.transmuter.use")
                .withStyle(ChatFormatting.GRAY));
    }
}
