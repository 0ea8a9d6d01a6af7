package dev.dratalio.fauna;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * A slime whose hits poison the victim; the bigger the slime, the longer the poison lasts.
 */
@EventBusSubscriber(modid = "dratalio")
public class SliaplasmeEntity extends Slime {

    public SliaplasmeEntity(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        return true;
    }

    /** Poisons anything this slime damages. */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        // The event fires for all damage, so anything not caused by this slime is ignored.
        if (!(event.getSource().getEntity() instanceof SliaplasmeEntity p)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) {
            return;
        }

        // Poison lasts longer the bigger the slime.
        victim.addEffect(new MobEffectInstance(MobEffects.POISON, 40 + 30 * p.getSize(), 0), p);
    }
}
