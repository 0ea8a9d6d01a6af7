package dev.dratalio.fauna;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The marchapod, a peaceful grazer. It ambles from spot to spot and stops to graze in between,
 * steered by hand like the other creatures rather than by a vanilla goal stack.
 */
public class MarchapodEntity extends Mob {

    /** Ground speed per point of the movement-speed attribute, in blocks per tick. */
    private static final double STRIDE = 0.3;

    /**
     * Null means grazing in place.
     */
    private Vec3 goal;
    /**
     * Starts at 0, so a spot is drawn on the first tick.
     */
    private int retarget;

    public MarchapodEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // A new spot every 5 to 10 seconds; one time in two it just stays and grazes.
        if (--retarget <= 0) {
            goal = random.nextBoolean() ? null : position().add(
                    (random.nextDouble() - 0.5) * 16.0, 0.0, (random.nextDouble() - 0.5) * 16.0);
            // 100 to 199 ticks, which is 5 to 10 seconds at 20 ticks per second.
            retarget = 100 + random.nextInt(100);
        }
        if (goal == null) {
            return;
        }
        double dx = goal.x - getX();
        double dz = goal.z - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Arrived: graze until the next spot is picked.
        if (d < 0.5) {
            // Clearing the goal keeps it still until retarget runs out, even if it is pushed away.
            goal = null;
            return;
        }
        // There is no pace factor. For example, a speed attribute of 0.25 gives 0.075 blocks per
        // tick.
        double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * STRIDE;
        double vy = getDeltaMovement().y;
        // 0.42 is a jump: enough to step up one block.
        if (horizontalCollision && onGround()) {
            vy = 0.42;
        }
        setDeltaMovement(dx / d * speed, vy, dz / d * speed);
        setYRot(-(float) (Mth.atan2(dx, dz) * (180F / (float) Math.PI)));
        yBodyRot = getYRot();
    }
}
