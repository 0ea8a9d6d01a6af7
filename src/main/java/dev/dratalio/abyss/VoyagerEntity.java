package dev.dratalio.abyss;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

/**
 * Un Voyageur de l'Abysse : immobile, muet, insensible aux coups, jamais poussé ni retiré
 * quand les joueurs s'éloignent.
 */
public class VoyagerEntity extends FlyingMob {

    /**
     * Voyagers have no AI, so they never move by themselves. Their placement belongs to whoever
     * spawns them.
     */
    public VoyagerEntity(EntityType<? extends VoyagerEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setSilent(true);
    }

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Returning false keeps voyagers in the world when players move away.
     */
    @Override public boolean removeWhenFarAway(double dist) { return false; }
}
