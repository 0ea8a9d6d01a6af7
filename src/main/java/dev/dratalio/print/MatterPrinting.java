package dev.dratalio.print;

import dev.dratalio.DratalioSounds;
import dev.dratalio.block.MatterPrinterBlockEntity;
import dev.dratalio.jump.ShipLife;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server-side handling of matter printer actions: printing, repairing, cancelling and collecting. */
public final class MatterPrinting {
    private MatterPrinting() {}

    /** Max distance between the player and the printer for an action to be accepted. */
    public static final double USE_DISTANCE = 8.0;

    /**
     * Handles one client request. Every check is repeated here because the payload's position,
     * action and argument come straight off the network.
     */
    public static void handle(ServerPlayer player, PrinterActionPayload payload) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = payload.pos();
        // Re-validate server-side: never trust the client for reachability.
        if (player.distanceToSqr(pos.getCenter()) > USE_DISTANCE * USE_DISTANCE) return;
        // A stale or wrong position, or one that holds no printer, is dropped without a message.
        if (!(level.getBlockEntity(pos) instanceof MatterPrinterBlockEntity printer)) return;

        switch (payload.action()) {
            // An unknown blueprint id resolves to null, which print() ignores. An id of "repair"
            // resolves to the REPAIR pseudo-blueprint, whose cost list is empty, so only creative
            // and non-creative start a zero-tick job with no payment.
            case "print" -> print(player, level, printer, PrintRecipes.byId(payload.arg()));
            // The argument here is an inventory slot index as text, not a blueprint id.
            case "repair" -> repair(player, level, printer, payload.arg());
            case "cancel" -> cancel(player, level, printer);
            case "collect" -> collect(player, printer);
            // Lets the client ask for the online flag to be recomputed without starting anything.
            case "status" -> refresh(level, printer);
            default -> {
                // Unknown action: do nothing.
            }
        }
    }

    /** The printer is online only while it sits inside a ship hull. */
    public static void refresh(ServerLevel level, MatterPrinterBlockEntity printer) {
        printer.setOnline(ShipLife.insideHull(level, printer.getBlockPos()));
    }

    private static void print(ServerPlayer player, ServerLevel level, MatterPrinterBlockEntity printer, PrintRecipes.Blueprint blueprint) {
        if (blueprint == null) return;
        // Online state is recomputed before each start so that a printer moved out of a hull
        // cannot print on an old flag.
        refresh(level, printer);
        if (printer.busy()) {
            player.displayClientMessage(Component.translatable("message.dratalio.printer.busy"), true);
            return;
        }
        if (!printer.online()) {
            player.displayClientMessage(Component.translatable("message.dratalio.printer.offline").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Creative players pay nothing. begin() is told this through its paid flag, so a cancel or
        // a break never refunds materials that were not taken.
        boolean creative = player.getAbilities().instabuild;
        // Base item carried into an upgrade (the first cost).
        ItemStack base = ItemStack.EMPTY;
        if (!creative) {
            // Every cost is checked before anything is removed, so a missing material leaves the
            // inventory untouched.
            for (PrintRecipes.Cost cost : blueprint.costs()) {
                if (count(player.getInventory(), cost.asItem()) < cost.count()) {
                    player.displayClientMessage(
                            Component.translatable("message.dratalio.printer.missing", new ItemStack(cost.asItem()).getHoverName()).withStyle(ChatFormatting.RED),
                            true);
                    return;
                }
            }
            // The base copy has to be taken before take() shrinks the stack. Its components, such
            // as enchantments and name, go onto the upgraded result and come back on a refund.
            // When several stacks match, the first slot wins.
            if (blueprint.upgrade())
                base = first(player.getInventory(), blueprint.costs().get(0).asItem());
            for (PrintRecipes.Cost cost : blueprint.costs()) take(player.getInventory(), cost.asItem(), cost.count());
        }
        // Progress is measured from the game time at the start plus the duration. The scheduled
        // tick only wakes the block when the job should be done.
        printer.begin(blueprint.id(), level.getGameTime(), blueprint.ticks(), !creative, base);
        level.scheduleTick(printer.getBlockPos(), printer.getBlockState().getBlock(), blueprint.ticks());
        level.playSound(null, printer.getBlockPos(), DratalioSounds.PRINTER_START.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /** Takes the damaged item from the given inventory slot and starts a repair job for it;
     *  the material cost comes from {@link Repairs#of}. */
    private static void repair(ServerPlayer player, ServerLevel level, MatterPrinterBlockEntity printer, String slotArg) {
        final int slot;
        // A slot argument that is not a number is dropped without a message.
        try { slot = Integer.parseInt(slotArg); } catch (NumberFormatException e) { return; }
        Inventory inv = player.getInventory();
        if (slot < 0 || slot >= inv.getContainerSize()) return;
        refresh(level, printer);
        if (printer.busy()) {
            player.displayClientMessage(Component.translatable("message.dratalio.printer.busy"), true);
            return;
        }
        if (!printer.online()) {
            player.displayClientMessage(Component.translatable("message.dratalio.printer.offline").withStyle(ChatFormatting.RED), true);
            return;
        }
        ItemStack item = inv.getItem(slot);
        Repairs.Cost cost = Repairs.of(item);
        if (cost == null) {
            player.displayClientMessage(Component.translatable("message.dratalio.printer.not_repairable").withStyle(ChatFormatting.RED), true);
            return;
        }
        boolean creative = player.getAbilities().instabuild;
        // The damaged item is left out of the count, since it cannot pay for its own repair.
        int own = cost.material().test(item) ? item.getCount() : 0;
        if (!creative && Repairs.count(inv, cost.material()) - own < cost.count()) {
            player.displayClientMessage(
                    Component.translatable("message.dratalio.printer.missing", cost.shown().getHoverName()).withStyle(ChatFormatting.RED), true);
            return;
        }
        // The stack is copied before its slot is emptied. The printer then holds the only
        // instance, and cancel, collect or a break hands that back.
        ItemStack base = item.copy();
        inv.setItem(slot, ItemStack.EMPTY);
        // The damaged item leaves its slot before materials are taken. If it is itself made of the
        // repair material, it is not counted as payment. The count check above left it out too.
        if (!creative) Repairs.take(inv, cost.material(), cost.count());
        // The repair length comes from the cost, not from REPAIR.ticks(), which is 0.
        printer.begin(PrintRecipes.REPAIR.id(), level.getGameTime(), cost.ticks(), !creative, base);
        level.scheduleTick(printer.getBlockPos(), printer.getBlockState().getBlock(), cost.ticks());
        level.playSound(null, printer.getBlockPos(), DratalioSounds.PRINTER_START.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /** Aborts an in-progress job and refunds the item under repair and any paid materials.
     *  A finished job can only be collected. */
    private static void cancel(ServerPlayer player, ServerLevel level, MatterPrinterBlockEntity printer) {
        PrintRecipes.Blueprint blueprint = printer.blueprint();
        // Once a job is ready it can no longer be cancelled, because a refund would duplicate the
        // result.
        if (blueprint == null || printer.ready(level.getGameTime())) return;
        if (blueprint.kind() == PrintRecipes.Kind.REPAIR && !printer.base().isEmpty())
            give(player, printer.base().copy());
        if (printer.paid())
            for (ItemStack s : materials(printer, blueprint)) give(player, s);
        printer.clear();
        level.playSound(null, printer.getBlockPos(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.6F, 1.4F);
    }

    /** Hands a finished job's result to the player, if it fits in their inventory. */
    public static void collect(ServerPlayer player, MatterPrinterBlockEntity printer) {
        PrintRecipes.Blueprint blueprint = printer.blueprint();
        if (blueprint == null || !printer.ready(player.serverLevel().getGameTime())) return;
        ItemStack result = result(printer, blueprint);
        // The fit is checked before clear(), so the job stays in the printer when the inventory is
        // full rather than being lost.
        if (!fits(player.getInventory(), result)) {
            player.displayClientMessage(Component.translatable("message.dratalio.printer.full").withStyle(ChatFormatting.RED), true);
            return;
        }
        printer.clear();
        give(player, result);
        player.serverLevel().playSound(null, printer.getBlockPos(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.2F);
    }

    /** Printer broken with a job inside: drops the finished result, or else the item under
     *  repair and any paid materials. */
    public static void dropContents(ServerLevel level, BlockPos pos, MatterPrinterBlockEntity printer) {
        PrintRecipes.Blueprint blueprint = printer.blueprint();
        if (blueprint == null) return;
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.6;
        double z = pos.getZ() + 0.5;
        // A finished job drops only its result. Inputs are dropped only for unfinished jobs,
        // matching cancel().
        if (printer.ready(level.getGameTime())) {
            Containers.dropItemStack(level, x, y, z, result(printer, blueprint));
            return;
        }
        if (blueprint.kind() == PrintRecipes.Kind.REPAIR && !printer.base().isEmpty())
            Containers.dropItemStack(level, x, y, z, printer.base().copy());
        if (printer.paid())
            for (ItemStack s : materials(printer, blueprint))
                Containers.dropItemStack(level, x, y, z, s);
    }

    /** The job's output: a repair returns the item with its damage reset; an upgrade carries
     *  the base item's components over to the new item, also undamaged. */
    private static ItemStack result(MatterPrinterBlockEntity printer, PrintRecipes.Blueprint blueprint) {
        if (blueprint.kind() == PrintRecipes.Kind.REPAIR) {
            ItemStack fixed = printer.base().copy();
            fixed.setDamageValue(0);
            return fixed;
        }
        ItemStack out = blueprint.resultStack();
        if (blueprint.upgrade() && !printer.base().isEmpty()) {
            // The result item takes on a copy of the base's components at count 1, so enchantments
            // and names survive the upgrade.
            ItemStack up = printer.base().transmuteCopy(out.getItem(), 1);
            up.setDamageValue(0);
            return up;
        }
        return out;
    }

    /** What the job was paid with: one stack per cost, the base item instead of the first cost
     *  for an upgrade, the repair material for a repair. Used by cancel and drop-on-break. */
    private static List<ItemStack> materials(MatterPrinterBlockEntity printer, PrintRecipes.Blueprint blueprint) {
        List<ItemStack> out = new ArrayList<>();
        if (blueprint.kind() == PrintRecipes.Kind.REPAIR) {
            // The refund is recomputed from the stored base item. That gives the same cost as at
            // start, because the base is not changed while the job runs.
            Repairs.Cost cost = Repairs.of(printer.base());
            if (cost != null) out.add(cost.shown().copyWithCount(cost.count()));
            return out;
        }
        for (int i = 0; i < blueprint.costs().size(); i++) {
            PrintRecipes.Cost cost = blueprint.costs().get(i);
            // For an upgrade, the stored base item replaces the generic first cost, so the player
            // gets back their own item and not a fresh, plain one.
            if (i == 0 && blueprint.upgrade() && !printer.base().isEmpty())
                out.add(printer.base().copy());
            else
                out.add(new ItemStack(cost.asItem(), cost.count()));
        }
        return out;
    }

    private static ItemStack first(Inventory inv, Item item) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Takes a single copy for the upgrade base, whatever the stack size.
            if (s.is(item)) return s.copyWithCount(1);
        }
        return ItemStack.EMPTY;
    }

    public static int count(Inventory inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    public static void take(Inventory inv, Item item, int amount) {
        // Removes from the lowest slots first. If the inventory holds less than amount, the rest
        // is silently left unpaid, which is why callers check count() first.
        for (int i = 0; i < inv.getContainerSize() && amount > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(item)) continue;
            int t = Math.min(amount, s.getCount());
            s.shrink(t);
            amount -= t;
        }
        inv.setChanged();
    }

    /**
     * Only main inventory and offhand are counted as room, not armor slots. Each empty slot counts
     * as a full stack of the result. For example, 3 empty slots and a max stack of 64 hold up to
     * 192.
     */
    private static boolean fits(Inventory inv, ItemStack stack) {
        int room = 0;
        java.util.List<ItemStack> slots = new java.util.ArrayList<>(inv.items);
        slots.addAll(inv.offhand);
        for (ItemStack s : slots) {
            if (s.isEmpty()) room += stack.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(s, stack)) room += Math.max(0, s.getMaxStackSize() - s.getCount());
            if (room >= stack.getCount()) return true;
        }
        return false;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Anything that does not fit is dropped at the player, so nothing is lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

}
