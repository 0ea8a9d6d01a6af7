package dev.dratalio.item;

import dev.dratalio.DratalioSounds;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The photon rifle. Each use fires a straight beam along the player's view: the first living
 * thing it crosses before a block takes the hit. Every shot costs one point of durability.
 */
public class PhotonRifleItem extends Item {

    /** How far the beam reaches, in blocks. */
    private static final double RANGE = 48.0;
    /**
     * Damage per hit, in health points (7 is three and a half hearts).
     */
    private static final float DAMAGE = 7.0F;
    /** Ticks between shots. */
    private static final int COOLDOWN = 12;

    public PhotonRifleItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl) {
            Vec3 eye = player.getEyePosition();
            // The view vector is unit length, so the end lies exactly RANGE blocks out.
            Vec3 end = eye.add(player.getViewVector(1.0F).scale(RANGE));
            // A block stops the beam, so nothing behind it can be hit.
            BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            // On a miss the beam keeps its full 48 blocks.
            if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
            LivingEntity target = null;
            double nearest = Double.MAX_VALUE;
            // A coarse box over the whole beam, one block wider, gathers candidates. The exact
            // clip test below decides.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0),
                    x -> x != player && x.isAlive())) {
                // Boxes are widened a little so a beam grazing a small creature still counts.
                Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(eye, end);
                // Squared distances are compared, since only their order matters. The root is
                // taken once, below.
                if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                    nearest = eye.distanceToSqr(hit.get());
                    target = e;
                }
            }
            if (target != null) {
                target.hurt(player.damageSources().playerAttack(player), DAMAGE);
                // Cuts the beam at the hit: a squared distance of 25 leaves a 5-block beam.
                end = eye.add(end.subtract(eye).normalize().scale(Math.sqrt(nearest)));
            }
            // The beam's trace: one particle every block, from the muzzle to where it stopped.
            Vec3 step = end.subtract(eye);
            // Truncated, so a 4.7-block beam gets 4 particles and one shorter than a block gets
            // none. The loop also never divides by zero.
            int n = (int) step.length();
            for (int i = 1; i <= n; i++) {
                Vec3 p = eye.add(step.scale(i / (double) n));
                sl.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            level.playSound(null, player.blockPosition(), DratalioSounds.PHOTON_RIFLE_FIRE.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
        }
        // Set outside the server-only block, so both sides wait 12 ticks between shots.
        player.getCooldowns().addCooldown(this, COOLDOWN);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
