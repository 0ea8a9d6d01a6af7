package dev.dratalio.client;

import dev.dratalio.item.Grapple;
import dev.dratalio.item.GrappleHookEntity;
import dev.dratalio.item.GrapplingHookItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of the grapple: the pull. While the hook is attached, the player's
 * motion is replaced each tick, easing in near the anchor. Jump releases the
 * grapple early with a small kick along the look direction; arriving on top of
 * a block releases it as well.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class GrappleClient {
    private static final double PULL_SPEED = 1.25; // top blocks/tick when far

    /**
     * Within this many blocks of the hang target the pull switches to a plain damped approach.
     */
    private static final double ARRIVED = 0.7;
    private static int released = -1;
    /**
     * Starts true so a jump held at login or on equipping is not read as a fresh press.
     */
    private static boolean wasJumping = true;

    private GrappleClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused()) return;
        // rising edge of jump
        boolean jump = p.input.jumping;
        boolean jumpPressed = jump && !wasJumping;
        // Updated before the item check so the edge stays correct while the grapple is not held.
        wasJumping = jump;
        if (!(p.getMainHandItem().getItem() instanceof GrapplingHookItem)
                && !(p.getOffhandItem().getItem() instanceof GrapplingHookItem)) return;
        GrappleHookEntity hook = find(p);
        // Only state 2 pulls; the remembered id stops a released hook from pulling again before
        // the server removes it.
        if (hook == null || hook.state() != 2 || hook.getId() == released) return;
        Vec3 d = hook.hangTarget().subtract(p.position());
        double dist = d.length();
        boolean arrived = dist < ARRIVED;
        // Jump cuts the grapple early; standing on top of the anchor block releases it too.
        boolean settle = arrived && hook.face() == Direction.UP && p.onGround();
        if (jumpPressed || settle) {
            // The release is remembered locally at once, since the hook stays in the client world
            // until the server acts on the payload.
            released = hook.getId();
            PacketDistributor.sendToServer(new Grapple.ReleasePayload(hook.getId()));
            if (jumpPressed) {
                // kick along the look direction plus an upward impulse
                Vec3 look = p.getLookAngle();
                p.setDeltaMovement(p.getDeltaMovement().add(look.x * 0.3, 0.5, look.z * 0.3));
            }
            return;
        }
        // Near the anchor the player moves 40% of the remaining offset each tick, closing in
        // without overshoot.
        if (arrived) p.setDeltaMovement(d.scale(0.4));
        else {
            // keep 30% of the current motion, blend in the pull toward the anchor
            double speed = Math.min(PULL_SPEED, 0.25 + dist * 0.35);
            // dist is at least ARRIVED here, so the division cannot be by zero.
            p.setDeltaMovement(p.getDeltaMovement().scale(0.3).add(d.scale(0.7 * speed / dist)));
        }
        // Resetting fall distance every pulled tick prevents fall damage from the swing.
        p.fallDistance = 0;
    }

    private static GrappleHookEntity find(LocalPlayer p) {
        // Only hooks owned by this player within 50 blocks are found; with several, the first
        // returned is used.
        List<GrappleHookEntity> hooks = p.level().getEntitiesOfClass(GrappleHookEntity.class,
                p.getBoundingBox().inflate(50), h -> h.owner() == p);
        return hooks.isEmpty() ? null : hooks.get(0);
    }
}
