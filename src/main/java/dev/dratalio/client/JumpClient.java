package dev.dratalio.client;

import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Markers;
import dev.dratalio.jump.JumpDrive;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Jump-drive client half: opens the terminal screen, registers the terminal's
 * block entity renderer ({@link JumpTerminalRenderer}), and draws a HUD marker
 * toward the linked terminal's target system while the player is near it.
 */
public final class JumpClient {
    private JumpClient() {}

    /** The marker only shows within this distance of the linked terminal. */
    private static final double MARKER_DISTANCE = 10.0;

    /** The last opened terminal, with its dimension; cleared on logout. */
    private static GlobalPos linked;

    // ----- terminal entry -----

    /** Open the terminal screen for this block and link to it. */
    public static void openTerminal(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The position is copied immutable, since a mutable position passed in may change after
        // this call.
        linked = GlobalPos.of(mc.level.dimension(), pos.immutable());
        mc.setScreen(new TerminalScreen(pos.immutable()));
    }

    // ----- block entity renderer registration -----

    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        @SubscribeEvent // mod bus
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(DratalioBlocks.JUMP_TERMINAL_ENTITY.get(),
                    JumpTerminalRenderer::new);
            event.registerBlockEntityRenderer(DratalioBlocks.MATTER_PRINTER_ENTITY.get(),
                    MatterPrinterRenderer::new);
        }
    }

    // ----- marker layer -----

    @EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {}

        /** Drop the link on logout so a relog doesn't show the previous session's marker. */
        @SubscribeEvent // game bus
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            linked = null;
        }

        @SubscribeEvent // game bus
        public static void onGui(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            if (linked == null || mc.level == null || mc.player == null) return;
            if (mc.options.hideGui || JumpEffect.active() || WakeEffect.active()) return;
            // GlobalPos keeps the dimension so a terminal at the same coordinates elsewhere is not
            // matched.
            if (!linked.dimension().equals(mc.level.dimension())) return;
            if (mc.player.distanceToSqr(linked.pos().getCenter()) > MARKER_DISTANCE * MARKER_DISTANCE) return;
            // The link is kept but the marker hides when the block is no longer a jump terminal.
            if (!(mc.level.getBlockEntity(linked.pos()) instanceof JumpTerminalBlockEntity terminal)) return;
            // current system: the ship's while a flight pose holds, else this space dimension's
            StarSystemDef here = Planets.systemBySpace(mc.level.dimension());
            FlightClient.Pose pose = FlightClient.pose();
            // While a flight pose holds, the ship's system overrides the dimension's, which may be
            // null outside space.
            if (pose != null) here = pose.system();
            StarSystemDef target = Planets.systemById(terminal.target()).orElse(null);
            // Nothing is drawn for an unknown system or a target that is the current one, where
            // the direction would be zero.
            if (here == null || target == null || target == here) return;
            marker(event.getGuiGraphics(), mc, here, target, pose);
        }
    }

    /** A projected marker in the direction of the target system, or an edge
     *  marker when that direction is off screen. */
    private static void marker(GuiGraphics g, Minecraft mc, StarSystemDef here,
                               StarSystemDef target, FlightClient.Pose pose) {
        // galaxy direction, turned into the ship's frame while a pose holds;
        // a quantum jump hides the name and distance
        Vec3 d = target.galaxyPos().subtract(here.galaxyPos()).normalize();
        // The pose turns the galaxy direction into the ship's frame, so the marker follows the
        // ship's orientation.
        if (pose != null) d = pose.toBlock(d);
        Camera cam = mc.gameRenderer.getMainCamera();
        boolean quantum = JumpDrive.quantumJump(here, target);
        String name = quantum ? "???" : target.displayName();
        String detail = quantum ? null
                : String.format("%.1f", here.galaxyPos().distanceTo(target.galaxyPos()))
                        + " " + Component.translatable("terminal.dratalio.ly_unit").getString();
        // A null projection means the direction is off screen, and the edge marker is drawn
        // instead.
        float[] s = Markers.project(mc, cam, d, g.guiWidth(), g.guiHeight());
        Draw.Batch b = new Draw.Batch(g, mc.font);
        if (s != null) Markers.at(b, Markers.Kind.TARGET, s[0], s[1], name, detail, 0xFFF0A43A);
        else Markers.edge(b, Markers.edgeAngle(cam, d), name, 0xFFF0A43A);
        // The batch must be ended to draw what was queued.
        b.end();
    }
}
