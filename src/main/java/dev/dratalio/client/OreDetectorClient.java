package dev.dratalio.client;

import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Markers;
import dev.dratalio.item.OreDetectorItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * What the ore detector in the worn helmet reveals: the blocks of each ore of its grade or lower within its range,
 * found by a scan of the level around the player once a second (and at once when the grade changes), each shown as a
 * HUD marker in that ore's colour with its distance.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class OreDetectorClient {
    /** Ticks between two scans. */
    private static final int SCAN_TICKS = 20;

    private record Found(BlockPos pos, OreDetectorItem.Ore ore) {}

    /** Replaced as a whole by each scan. */
    private static List<Found> found = List.of();
    /**
     * Grade of the last scan; 0 after logout.
     */
    private static int grade;
    /**
     * Ticks since the last scan.
     */
    private static int ticks;

    private OreDetectorClient() {
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared so no markers from the previous world stay on screen.
        found = List.of();
        grade = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        int installed = OreDetectorItem.installed(mc.player);
        // A detector put in or a helmet taken off rescans at once.
        if (installed == grade && ++ticks < SCAN_TICKS) return;
        grade = installed;
        ticks = 0;
        found = scan(mc.level, mc.player.blockPosition(), installed);
    }

    /** The blocks of the ores of this grade or lower within its range of the player. */
    private static List<Found> scan(Level level, BlockPos at, int grade) {
        Map<Block, OreDetectorItem.Ore> ores = new HashMap<>();
        for (OreDetectorItem.Ore o : OreDetectorItem.ores()) {
            if (o.tier() <= grade) ores.put(o.block(), o);
        }
        if (ores.isEmpty()) return List.of(); // no detector
        int r = OreDetectorItem.range(grade);
        List<Found> out = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    // Keeps the sphere inside the cube: for r = 8 that is 4913 positions checked,
                    // the corners skipped; the cost grows with r cubed.
                    if (x * x + y * y + z * z > r * r) continue;
                    p.set(at.getX() + x, at.getY() + y, at.getZ() + z);
                    OreDetectorItem.Ore o = ores.get(level.getBlockState(p).getBlock());
                    // p is reused for every position, so each stored one must be an immutable
                    // copy.
                    if (o != null) out.add(new Found(p.immutable(), o));
                }
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Read once, so the whole frame uses one list even if a tick replaces it.
        List<Found> f = found;
        if (f.isEmpty() || mc.player == null || mc.options.hideGui) return;
        // Hidden while other full-screen effects or a flight pose are active.
        if (JumpEffect.active() || WakeEffect.active() || FlightClient.pose() != null) return;

        GuiGraphics g = event.getGuiGraphics();
        Camera cam = mc.gameRenderer.getMainCamera();
        var b = new Draw.Batch(g, mc.font);
        for (Found o : f) {
            // Measured from the camera to the block's centre, so the shown distance is from the
            // view.
            Vec3 d = Vec3.atCenterOf(o.pos()).subtract(cam.getPosition());
            // Only ores in view get a marker; the others show as the player turns to them.
            float[] s = Markers.project(mc, cam, d, g.guiWidth(), g.guiHeight());
            if (s != null) {
                // 0xFF000000 makes the 0xRRGGBB ore colour fully opaque; "%.0f" rounds to whole
                // metres.
                Markers.at(b, Markers.Kind.ORE, s[0], s[1], String.format("%.0f m", d.length()), null,
                        0xFF000000 | o.ore().color());
            }
        }
        b.end();
    }
}
