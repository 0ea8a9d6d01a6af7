/*
 * Defines helmet ore-detector modules in four grades, records them in a helmet's module list and
 * reads the best installed grade back. Using the item checks the head slot for a suit helmet,
 * refuses unless the new grade beats the installed one, and then on the server replaces every
 * detector entry with this item's one and consumes the item. Grades map to detection range through
 * range(), and ores() pairs each detectable ore block with the grade that reveals it.
 */
package dev.dratalio.item;

import dev.dratalio.block.DratalioBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Ore detectors: helmet modules, graded by tier.
 *
 * <p>"Using" one while wearing a suit helmet installs it — it is consumed and
 * replaces any detector module already in the helmet.
 */
public class OreDetectorItem extends Item {

    /** Module key prefix; the grade is the suffix ("ore_detector_2"). */
    public static final String PREFIX = "ore_detector_";

    /**
     * Highest grade; matches the top tier (densus, 4) in ores().
     */
    public static final int MAX_TIER = 4;

    /** Blocks of detection range per grade. */
    public static final int RANGE_STEP = 10;

    /** One detectable ore: its block, the grade that reveals it, and a display color. */
    public record Ore(String id, Block block, int tier, int color) {}

    /**
     * The detectable ores, lowest grade first.
     */
    public static List<Ore> ores() {
        // Builds a new immutable list on every call and reads each block from DratalioBlocks at
        // that moment, so the tiers here must stay in ascending order for callers relying on
        // "lowest grade first".
        return List.of(
                new Ore("feramium", DratalioBlocks.FERAMIUM_ORE.get(), 1, 0xC5CAD3),
                new Ore("frimase", DratalioBlocks.FRIMASE_ORE.get(), 1, 0x8DC0E2),
                new Ore("brasille", DratalioBlocks.BRASILLE_ORE.get(), 1, 0xF29A3A),
                new Ore("neutron_matter", DratalioBlocks.NEUTRON_MATTER_ORE.get(), 2, 0xA79AD0),
                new Ore("orichalcum", DratalioBlocks.ORICHALCUM_ORE.get(), 3, 0xEBC56A),
                new Ore("calmet", DratalioBlocks.CALMET_ORE.get(), 3, 0x7CCDC4),
                new Ore("arceniel", DratalioBlocks.ARCENIEL_ORE.get(), 3, 0x86D49A),
                new Ore("densus", DratalioBlocks.DENSUS_ORE.get(), 4, 0xA595DC));
    }

    /**
     * Grade this item installs; use() compares it against the helmet's current best grade.
     */
    private final int tier;

    public OreDetectorItem(int tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    /** Detection range for a grade. */
    public static int range(int tier) {
        // Linear in grade, for example grade 3 gives 30 blocks and MAX_TIER gives 40.
        return tier * RANGE_STEP;
    }

    /** The best grade installed in this player's helmet (0 = none). */
    public static int installed(Player player) {
        return installed(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    /** The best grade installed in a helmet stack (0 = none). */
    public static int installed(ItemStack helmet) {
        // Any non-suit stack, including an empty head slot, counts as no detector.
        if (!(helmet.getItem() instanceof SpaceSuitItem)) return 0;
        int best = 0;
        for (String m : SpaceSuitItem.modules(helmet)) {
            if (!m.startsWith(PREFIX)) continue;
            try {
                // "ore_detector_3" yields 3; a negative suffix never beats the starting 0, so the
                // result is at least 0.
                best = Math.max(best, Integer.parseInt(m.substring(PREFIX.length())));
            } catch (NumberFormatException ignored) {
                // malformed suffix — ignore
            }
        }
        return best;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        // The pattern variable is needed to check the armor type, so a suit chestplate or boots
        // worn on the head is still refused.
        if (!(helmet.getItem() instanceof SpaceSuitItem suit) || suit.getType() != ArmorItem.Type.HELMET) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.dratalio.detector.no_helmet"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        // Only upgrades are allowed: installing a grade equal to or below the current one fails
        // without consuming the item.
        if (installed(helmet) >= tier) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.dratalio.detector.already"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        if (!level.isClientSide) {
            // Dropping every PREFIX entry first keeps at most one detector module in the helmet,
            // while other modules keep their order.
            List<String> mods = new ArrayList<>();
            for (String m : SpaceSuitItem.modules(helmet)) {
                if (!m.startsWith(PREFIX)) mods.add(m);
            }
            mods.add(PREFIX + tier);
            // Writes an immutable copy as the helmet's new component value instead of editing the
            // list returned by modules().
            helmet.set(DratalioItems.SUIT_MODULES.get(), List.copyOf(mods));
            stack.consume(1, player);
            level.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                    SoundSource.PLAYERS, 1.0F, 1.4F);
            player.displayClientMessage(Component.translatable("message.dratalio.detector.installed",
                    range(tier)), true);
        }
        // The client only reaches here after passing both checks, so it reports success to match
        // the server's install.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.dratalio.detector.use").withStyle(ChatFormatting.GRAY));
    }
}
