package dev.dratalio.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The grapple's hook. Thrown from the owner's hand it flies (state 0) until it strikes a block
 * face, then holds there. While the owner holds a grappling hook the rope is taut and pulls
 * (state 2; the pull itself runs on the owner's client, in GrappleClient); otherwise the rope
 * sags (state 1). It lets go when released, when its block is gone, or when the owner dies, leaves
 * the level or gets farther than the rope reaches.
 *
 * <p>State, face and owner are synced, since the client pull and the renderer read them.
 */
public class GrappleHookEntity extends Entity {

    /**
     * These values live in the synced STATE, and client code compares against the same numbers.
     */
    public static final int FLYING = 0;
    public static final int SAGGING = 1;
    public static final int PULLING = 2;

    /** Rope length: beyond it the hook is lost. GrappleClient looks for hooks within 50 blocks. */
    public static final double RANGE = 48.0;
    /** Throw speed in blocks per tick. */
    private static final double SPEED = 2.0;
    /** Downward speed gained per tick of flight. */
    private static final double GRAVITY = 0.03;

    /**
     * Synced data ids are handed out in declaration order, so STATE, FACE and OWNER keep the same
     * ids on both sides.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(GrappleHookEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Direction> FACE = SynchedEntityData.defineId(GrappleHookEntity.class,
            EntityDataSerializers.DIRECTION);
    /** Entity id of the owner, so both sides resolve it in their own level; -1 for none. */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(GrappleHookEntity.class,
            EntityDataSerializers.INT);

    /** The block the hook is stuck in (server only). */
    private BlockPos anchor;

    public GrappleHookEntity(EntityType<? extends GrappleHookEntity> type, Level level) {
        super(type, level);
    }

    /** A hook leaving the owner's eyes along their look. */
    public GrappleHookEntity(Level level, Player owner) {
        this(Grapple.HOOK.get(), level);
        // The runtime entity id is stored rather than the player, so the client can look the owner
        // up in its own level.
        entityData.set(OWNER, owner.getId());
        Vec3 eye = owner.getEyePosition();
        setPos(eye.x, eye.y - 0.1, eye.z);
        setDeltaMovement(owner.getLookAngle().scale(SPEED));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, FLYING);
        builder.define(FACE, Direction.UP);
        builder.define(OWNER, -1);
    }

    /** 0 flying, 1 attached with the rope sagging, 2 attached and pulling. */
    public int state() {
        return entityData.get(STATE);
    }

    /** The face of the block the hook struck. */
    public Direction face() {
        return entityData.get(FACE);
    }

    /** The player who threw it, or null once they are gone from this level. */
    public Player owner() {
        // Yields null for -1, for an id no longer in this level, and for an entity that is not a
        // player.
        return level().getEntity(entityData.get(OWNER)) instanceof Player p ? p : null;
    }

    /**
     * Where the owner's feet are pulled to: on a top face, just under the hook, so the pull sets
     * the owner down standing on the block; under a ceiling, a body's height below it; on a wall, just out from
     * the wall with the hook at head height, so a jump can climb over the edge.
     */
    public Vec3 hangTarget() {
        Vec3 at = position();
        Direction f = face();
        // Hook at y 65.0 on a top face: feet at 64.9. Ceiling at y 70: feet at 68.1. Wall facing
        // +x at x 10: feet at x 10.45, 1.4 below the hook.
        if (f == Direction.UP) return at.add(0, -0.1, 0);
        if (f == Direction.DOWN) return at.add(0, -1.9, 0);
        return at.add(f.getStepX() * 0.45, -1.4, f.getStepZ() * 0.45);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server moves the hook and decides its state; clients follow the synced data
        // and the tracked position.
        if (level().isClientSide) return;
        // Checked before the state, so a hook still in flight is also lost when its owner dies or
        // goes out of range.
        Player owner = owner();
        if (owner == null || !owner.isAlive() || distanceToSqr(owner) > RANGE * RANGE) {
            discard();
            return;
        }
        if (state() == FLYING) {
            fly();
            return;
        }
        // A hook past flight lets go if it has no anchor or if its block became air.
        if (anchor == null || level().getBlockState(anchor).isAir()) {
            release();
            return;
        }
        // The pull needs the grapple in hand (GrappleClient checks the same); otherwise the rope
        // goes slack.
        boolean held = owner.getMainHandItem().getItem() instanceof GrapplingHookItem
                || owner.getOffhandItem().getItem() instanceof GrapplingHookItem;
        // Set every tick. The synced value is sent only when it changes, so a steady state costs
        // no traffic.
        entityData.set(STATE, held ? PULLING : SAGGING);
        // The client clears its own fall distance while pulled; the server's must go too, or the
        // swing would be counted as a fall on landing.
        if (held) owner.fallDistance = 0;
    }

    private void fly() {
        Vec3 from = position();
        // One tick of motion, traced against block collision shapes. Fluids are ignored, so the
        // hook passes through water.
        Vec3 to = from.add(getDeltaMovement());
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            attach(hit);
            return;
        }
        // Gravity is added after the move, so the first tick travels straight along the look.
        setPos(to.x, to.y, to.z);
        setDeltaMovement(getDeltaMovement().add(0, -GRAVITY, 0));
    }

    /** Sticks the hook where it struck. */
    private void attach(BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        // Placed at the exact hit point, so it sits on the struck face.
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        anchor = hit.getBlockPos();
        entityData.set(FACE, hit.getDirection());
        // It always attaches pulling. The next tick switches to sagging if the owner holds no
        // grapple.
        entityData.set(STATE, PULLING);
    }

    /** Lets go: the hook is removed. */
    public void release() {
        // Removal is the only way to let go; no detached state exists.
        discard();
    }

    /**
     * Nothing is saved: the owner is known by a runtime id, so a reloaded hook finds no owner and
     * removes itself.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
