package dev.dratalio.jump;

import dev.dratalio.Config;
import dev.dratalio.block.JumpTerminalBlock;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.space.Planets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * How the ship is planned and edited.
 *
 * <p>A terminal keeps a plan of the blocks that make up its ship. While plan mode is on, blocks
 * placed against the plan are added to it and broken blocks are removed from it, and the server
 * draws the result in particles. Shift + right-click with the empty hand flips a single block in
 * or out of the plan.
 */
@EventBusSubscriber(modid = "dratalio")
public final class ShipPlan {
    /**
     * Upper bound on hull particles drawn by one call of show, so a large ship does not flood the
     * client with packets.
     */
    private static final int SHOW_MAX = 700;

    private ShipPlan() {
    }

    /**
     * Toggles plan mode. Entering it prepares a plan if there is none; leaving it saves the plan
     * only when every block is connected.
     */
    public static void toggle(ServerPlayer player, ServerLevel level, BlockPos pos, JumpTerminalBlockEntity t) {
        // A jumping or otherwise busy ship cannot enter or leave plan mode.
        if (JumpDrive.isActive(level, pos) || ShipFlight.busy(level, pos)) return;
        // A ship in flight can only be edited while it is cruising.
        CruiseShip cruising = ShipFlight.shipAt(level, pos);
        if (cruising != null && cruising.mode != CruiseShip.Mode.CRUISE) return;

        if (!t.editing()) {
            // A plan that no longer scans is replaced by the detected build when that one is valid.
            if (t.hasPlan() && !Ship.scan(level, pos).ok() && Ship.detectBuilt(level, pos).ok()) {
                t.setPlan(Ship.detectBuilt(level, pos).blocks());
            }
            if (!t.hasPlan()) {
                Ship auto = Ship.auto(level, pos);
                if (auto.ok()) t.setPlan(auto.blocks());
                else {
                    // Too big to detect automatically: start from the terminal alone.
                    t.setPlan(List.of(pos));
                    say(player, "message.dratalio.ship.edit_big", ChatFormatting.GOLD, false);
                }
            }
            t.setEditing(true);
            say(player, "message.dratalio.ship.edit_on", ChatFormatting.AQUA, false);
            level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1f, 1.4f);
        } else {
            // Refuse to save a plan with blocks that are not connected to the rest.
            Ship connected = Ship.scanFull(level, pos);
            // Plan mode stays on and the detached blocks are shown as flames, so the player can
            // connect or remove them and try again.
            if (!connected.detached().isEmpty()) {
                say(player, "message.dratalio.ship.not_connected", ChatFormatting.RED, false);
                show(level, connected);
                return;
            }
            // The saved plan is the full scan, which includes every connected block, even when the
            // ship turns out too big to fly.
            t.setPlan(connected.blocks());
            t.setEditing(false);
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1.5f);
            Ship ship = Ship.scan(level, pos);
            player.displayClientMessage(
                    Component.translatable("message.dratalio.ship.saved", ship.size()).withStyle(ChatFormatting.AQUA),
                    false);
            // A plan over the size limit is still saved; the player is only warned that it is too
            // big.
            if (!ship.ok()) player.displayClientMessage(ship.tooBig(true), false);
        }
        // Runs after both branches, so the drive state, ship life and particles always follow the
        // new mode.
        Ship ship = Ship.scan(level, pos);
        JumpDrive.note(t, ship);
        ShipLife.refresh(level, pos);
        show(level, ship);
    }

    /**
     * A liquid was placed. In plan mode a liquid touching the plan joins it; otherwise a nearby
     * player may get a hint about it.
     */
    static void fluidPlaced(ServerLevel level, BlockPos pos, BlockState state) {
        for (JumpTerminalBlockEntity t : near(level, pos, true)) {
            // Only the first plan-mode terminal that the liquid touches takes it; other terminals
            // are left unchanged.
            if (t.planContains(pos) || !touches(t, pos)) continue;
            if (set(level, t, pos, state, true)) JumpDrive.note(t, Ship.scan(level, t.getBlockPos()));
            return;
        }

        // Hint the nearest player, at most every four seconds per player.
        if (!(level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, false)
                instanceof ServerPlayer player)) return;
        long now = level.getGameTime();
        Long last = LIQUID_HINT.get(player.getUUID());
        // Waits 80 ticks, four seconds, between hints. The now >= last check lets a game time that
        // went backwards fall through, so the hint is not held back for a long time.
        if (last != null && now - last < 80 && now >= last) return;
        // A liquid touching a plan that is not in plan mode gets the not-editing hint and no
        // other.
        for (JumpTerminalBlockEntity t : near(level, pos, false)) {
            if (t.editing() || t.planContains(pos) || !touches(t, pos)) continue;
            LIQUID_HINT.put(player.getUUID(), now);
            say(player, "message.dratalio.ship.liquid_not_editing", ChatFormatting.GOLD, true);
            return;
        }
        // The space hint only applies in a dimension that belongs to a planet system.
        if (Planets.systemBySpace(level.dimension()) == null) return;
        // Only a fluid that is not retained in space needs the hint.
        if (!ShipFluids.retained(level, pos)) {
            LIQUID_HINT.put(player.getUUID(), now);
            say(player, "message.dratalio.space.liquid_still", ChatFormatting.AQUA, true);
        }
    }

    /** A solid plan block that appeared next to a plan in edit mode joins it. */
    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState s = event.getState();
        // Air, fluids, replaceable blocks, terrain, natural blocks and leaves never join a plan on
        // their own, even next to it.
        if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced() || Ship.terrain(s)
                || Ship.natural(s) || s.is(BlockTags.LEAVES) || !Ship.planBlock(level, event.getPos(), s)) return;
        BlockPos pos = event.getPos();
        for (JumpTerminalBlockEntity t : near(level, pos, true)) {
            if (t.planContains(pos) || !touches(t, pos)) continue;
            if (set(level, t, pos, s, true)) JumpDrive.note(t, Ship.scan(level, t.getBlockPos()));
            return;
        }
    }

    /**
     * Last hint time per player, in game ticks. Entries are never removed, so it holds one entry
     * for each player who ever got a hint.
     */
    private static final java.util.Map<UUID, Long> LIQUID_HINT = new java.util.HashMap<>();
    /**
     * Blocks within 16 blocks of a terminal in plan mode must touch its plan, or they are refused.
     */
    private static final double EDIT_REACH = 16.0;

    /**
     * Terminals with a plan within the largest possible ship size of {@code pos}, optionally only
     * those in plan mode.
     */
    private static List<JumpTerminalBlockEntity> near(ServerLevel level, BlockPos pos, boolean editingOnly) {
        // A margin of 2 over the largest ship size, so a block just outside a full-size plan still
        // finds its terminal. For example, sizes 32 and 8 give a box of half-width 42.
        int r = Config.SHIP_MAX_SIZE.get() + Config.SHIP_EXTRA_SIZE.get() + 2;
        List<JumpTerminalBlockEntity> out = new java.util.ArrayList<>();
        for (BlockPos p : ShipLife.terminals(level)) {
            // A cube test on each axis, not a sphere; the cheap check rules out far terminals
            // before their block entity is loaded.
            if (Math.abs(p.getX() - pos.getX()) > r || Math.abs(p.getY() - pos.getY()) > r
                    || Math.abs(p.getZ() - pos.getZ()) > r) continue;
            if (level.getBlockEntity(p) instanceof JumpTerminalBlockEntity t
                    && t.hasPlan() && (!editingOnly || t.editing())) out.add(t);
        }
        return out;
    }

    /** Whether the block shares a face with the terminal or with a block of its plan. */
    private static boolean touches(JumpTerminalBlockEntity t, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            // The terminal counts as touching even when its own position is not in the plan.
            if (n.equals(t.getBlockPos()) || t.planContains(n)) return true;
        }
        return false;
    }

    /**
     * The other half of a two-block thing such as a bed or a door, so both halves are planned
     * together. Only blocks with a {@code DOUBLE_BLOCK_HALF} or {@code BED_PART} property have one.
     */
    private static List<BlockPos> partners(ServerLevel level, BlockPos pos, BlockState state) {
        List<BlockPos> out = new java.util.ArrayList<>();
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && !state.hasProperty(BlockStateProperties.BED_PART)) return out;
        BlockPos n;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            n = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        } else {
            if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return out;
            Direction f = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            n = pos.relative(state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT ? f : f.getOpposite());
        }
        // Only the block's own other half counts, never a separate bed or door beside it.
        if (level.getBlockState(n).getBlock() == state.getBlock()) out.add(n);
        return out;
    }

    private static boolean set(ServerLevel level, JumpTerminalBlockEntity t, BlockPos pos, BlockState state, boolean in) {
        boolean changed = t.setInPlan(pos, in);
        // |= keeps the whole loop running, so every half is set even after an earlier call already
        // changed something.
        for (BlockPos p : partners(level, pos, state)) changed |= t.setInPlan(p, in);
        if (changed) {
            level.sendParticles(in ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.SMOKE,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0);
        }
        return changed;
    }

    // ===================== building =====================

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Player)) return;
        ServerPlayer player = event.getEntity() instanceof ServerPlayer p ? p : null;
        BlockPos pos = event.getPos();
        BlockState placed = event.getPlacedBlock();

        boolean lane = Cruise.inLane(level.dimension(), pos.getX());

        // Placing a terminal never joins or is refused by another plan, except inside a lane.
        if (!lane && placed.getBlock() instanceof JumpTerminalBlock) {
            terminalPlaced(level, pos, player);
            return;
        }

        List<JumpTerminalBlockEntity> editing = near(level, pos, true);

        // In plan mode a block touching the plan becomes part of it.
        for (JumpTerminalBlockEntity t : editing) {
            if (!touches(t, pos)) continue;
            if (set(level, t, pos, placed, true)) JumpDrive.note(t, Ship.scan(level, t.getBlockPos()));
            return;
        }

        // A block near an edited plan that does not touch it is refused.
        for (JumpTerminalBlockEntity t : editing) {
            // Compares squared distances to avoid a square root: 16 squared is 256.
            if (t.getBlockPos().distSqr(pos) > EDIT_REACH * EDIT_REACH) continue;
            event.setCanceled(true);
            if (player != null) say(player, "message.dratalio.ship.not_connected", ChatFormatting.RED, true);
            return;
        }

        // Outside the lane building is free; just tell the player the plan is not being edited.
        if (!lane) {
            for (JumpTerminalBlockEntity t : near(level, pos, false)) {
                if (t.editing() || !touches(t, pos)) continue;
                if (player != null) say(player, "message.dratalio.ship.not_editing", ChatFormatting.GOLD, true);
                return;
            }
            return;
        }

        // Inside a lane, building is only allowed as part of a plan in plan mode.
        event.setCanceled(true);
        if (player != null) say(player, "message.dratalio.ship.edit_to_build", ChatFormatting.GOLD, true);
    }

    private static void terminalPlaced(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // No hint when there is no player, or when the terminal already has a valid ship.
        if (player == null || Ship.scan(level, pos).ok()) return;
        Ship built = Ship.auto(level, pos);
        // A size of 1 would be the terminal alone, which is not worth a message.
        if (built.ok() && built.size() >= 2) {
            player.displayClientMessage(
                    Component.translatable("message.dratalio.ship.found_without_ground", built.size())
                            .withStyle(ChatFormatting.AQUA), false);
        }
    }

    /** Takeoff is refused while the terminal is being edited, and while the hull is not whole. */
    public static String blocker(ServerLevel level, BlockPos pos, JumpTerminalBlockEntity t, boolean cruise) {
        // The same state gets a different message for cruise and for a jump.
        if (t.editing()) return cruise ? "message.dratalio.ship.finish_editing" : "message.dratalio.ship.edit_first";
        if (t.hasPlan()) {
            Ship ship = Ship.scanFull(level, pos);
            if (!ship.detached().isEmpty()) return "message.dratalio.ship.detached";
        }
        return null;
    }

    /** Breaking a planned block removes it from every nearby plan that contains it. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        // Unlike placing, a break is removed from every nearby plan that has the block, not only
        // the first.
        for (JumpTerminalBlockEntity t : near(level, pos, false)) {
            if (!t.planContains(pos)) continue;
            if (set(level, t, pos, event.getState(), false)) JumpDrive.note(t, Ship.scan(level, t.getBlockPos()));
        }
    }

    // ===================== the wand =====================

    /**
     * Shift + right-click with the empty hand flips the clicked block in or out of the plan of
     * the nearest terminal in plan mode.
     */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the main hand, while sneaking and with nothing held, so normal use of blocks and
        // items is left alone.
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty()) return;

        // A plan that already contains the block wins; otherwise the nearest terminal does.
        BlockPos pos = event.getPos();
        JumpTerminalBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (JumpTerminalBlockEntity t : near(level, pos, true)) {
            // A distance of -1 beats any real squared distance, so a plan that already has the
            // block always wins.
            double dist = t.planContains(pos) ? -1 : t.getBlockPos().distSqr(pos);
            if (dist < bestDist) {
                bestDist = dist;
                best = t;
            }
        }
        // The terminal itself can never be flipped out of its own plan.
        if (best == null || pos.equals(best.getBlockPos())) return;
        // The event is cancelled before the checks below, so even a refused click does not also
        // use the block.
        event.setCanceled(true);

        BlockState state = level.getBlockState(pos);
        boolean in = !best.planContains(pos);
        // Removing is always allowed; adding is only for plan blocks that touch the plan.
        if (in && !Ship.planBlock(level, pos, state)) return;
        if (in && !touches(best, pos)) {
            say(player, "message.dratalio.ship.not_connected", ChatFormatting.RED, true);
            return;
        }

        if (!set(level, best, pos, state, in)) return;
        Ship ship = Ship.scan(level, best.getBlockPos());
        JumpDrive.note(best, ship);
        level.playSound(null, pos,
                in ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.BLOCKS, 1f, in ? 1.4f : 0.8f);
        player.displayClientMessage(Component.translatable(
                in ? "message.dratalio.ship.added" : "message.dratalio.ship.removed", ship.size())
                .withStyle(in ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
    }

    // ===================== showing the result =====================

    /**
     * Every two seconds, plans in edit mode with a player nearby are drawn. Detached blocks show
     * as flames.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once every 40 ticks, which is two seconds.
        if (event.getServer().getTickCount() % 40 != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (BlockPos p : ShipLife.terminals(level)) {
                if (!(level.getBlockEntity(p) instanceof JumpTerminalBlockEntity t)) continue;
                if (!t.editing()) continue;
                // Drawing is skipped when no player is within 24 blocks to see it.
                if (level.getNearestPlayer(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 24, false) == null) continue;
                show(level, Ship.scan(level, p));
            }
        }
    }

    private static void show(ServerLevel level, Ship ship) {
        // Detached blocks are always drawn, and they do not count toward SHOW_MAX.
        for (BlockPos p : ship.detached()) {
            level.sendParticles(ParticleTypes.FLAME, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0);
        }
        int n = 0;
        for (BlockPos p : ship.blocks()) {
            // Only the hull: blocks with an open air face outside the ship.
            boolean outside = false;
            for (Direction d : Direction.values()) {
                // A face towards another ship block is inside the hull and does not count as
                // outside.
                if (ship.contains(p.relative(d))) continue;
                if (level.getBlockState(p.relative(d)).isAir()) { outside = true; break; }
            }
            if (!outside) continue;
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 1, 0.25, 0.25, 0.25, 0);
            if (++n >= SHOW_MAX) return;
        }
    }

    private static void say(ServerPlayer player, String key, ChatFormatting color, boolean bar) {
        player.displayClientMessage(Component.translatable(key).withStyle(color), bar);
    }
}
