package dev.dratalio.fauna;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The machepierre, a low stone-eating crawler. It hunts like the other predators (and shares their
 * spawn rule), but is slow, armoured and hard to push around; its type is fire immune.
 */
public class MachepierreEntity extends AlienPredatorEntity {

    public MachepierreEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Built on the monster defaults, so any attribute not set here keeps its value. When chasing,
     * speed 0.2 gives 0.2 × 0.45 = 0.09 blocks per tick.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6);
    }
}
