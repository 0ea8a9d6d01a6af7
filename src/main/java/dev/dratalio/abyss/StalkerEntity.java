package dev.dratalio.abyss;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Familier du Veritable Abysse : une silhouette flottante immobile qui tourne sans cesse le
 * regard vers le joueur le plus proche. Dès qu'un joueur pose les yeux dessus, ou le frappe, il
 * se dissout (pas de poursuite, pas de dégâts).
 */
public class StalkerEntity extends FlyingMob {

    /** S'il n'est jamais vu, il s'efface tout seul au bout de 2 minutes. */
    private static final int LIFETIME = 2400;
    /** Cône de regard : 20° autour de l'axe de vue du joueur. */
    private static final double SEEN_COS = Math.cos(Math.toRadians(20));
    /**
     * This is below the 256-block range that keeps the stalker alive, so a stalker can persist
     * unseen between 192 and 256 blocks away.
     */
    private static final double SEEN_RANGE = 192;

    public StalkerEntity(EntityType<? extends StalkerEntity> type, Level level) {
        super(type, level);
        // With no AI the mob never moves or pathfinds. Its rotation is set by hand in tick().
        setNoAi(true); // flottant et immobile
        setSilent(true);
    }

    @Override
    public void tick() {
        super.tick();
        // Removal is decided on the server only. The client just mirrors it.
        if (level().isClientSide) {
            return;
        }
        Player viewer = level().getNearestPlayer(this, 256);
        // The stalker disappears once its lifetime has passed, or when no player is within 256
        // blocks.
        if (this.tickCount > LIFETIME || viewer == null) {
            discard();
            return;
        }
        // Il tourne constamment la tête vers le joueur le plus proche : il le "regarde".
        float turnTo = (float) (Mth.atan2(viewer.getZ() - getZ(), viewer.getX() - getX())
                * 57.295776F) - 90;
        setYRot(turnTo);
        yHeadRot = turnTo;
        yBodyRot = turnTo;
        // Observé par un joueur : il se dissipe.
        for (Player player : level().players()) {
            if (observes(player)) {
                discard();
                return;
            }
        }
    }

    /** Le regard touche-t-il le familier ? Portée, champ de vision, muraille entre les deux. */
    private boolean observes(Player player) {
        if (player.isSpectator() || !player.isAlive()) {
            return false;
        }
        Vec3 toward = getEyePosition().subtract(player.getEyePosition());
        double dist = toward.length();
        // Very small distances are skipped so the normalization below never divides by near zero.
        if (dist > SEEN_RANGE || dist < 1.0E-3) {
            return false;
        }
        // The angle is compared by cosine: a dot product above cos 20° means the stalker lies
        // within 20° of the view axis.
        if (player.getViewVector(1.0F).dot(toward.scale(1 / dist)) <= SEEN_COS) {
            return false;
        }
        // Vu seulement si aucun bloc ne coupe la ligne de vue.
        return level().clip(new net.minecraft.world.level.ClipContext(
                player.getEyePosition(), getEyePosition(),
                net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Despawning at a distance is allowed, so unseen stalkers do not build up.
     */
    @Override public boolean removeWhenFarAway(double dist) { return true; }

    /** Jamais poussé : il reste à sa place, à fixer. */
    @Override public boolean isPushable() { return false; }

    /** Frappé, il se dissout sans encaisser de dégâts. */
    @Override public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide) {
            discard();
        }
        // Returning false means no damage and no knockback are applied, even on the client.
        return false;
    }
}
