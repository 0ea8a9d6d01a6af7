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
 * A toxic slime built from vanilla slime AI, so it bounces, squishes and
 * splits like the real thing — but the damage it deals leaves a poisoning
 * that scales with its size.
 */
@EventBusSubscriber(modid = "dratalio")
public class PlasmoidEntity extends Slime {

    public PlasmoidEntity(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    /** Skips the vanilla slime spawn checks. */
    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        return true;
    }

    /** A hit from a plasmoid leaves poison on the victim. */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        // Only damage whose causing entity is a plasmoid is handled; every other hit returns at
        // once.
        if (!(event.getSource().getEntity() instanceof PlasmoidEntity plasmoid)) return;
        LivingEntity victim = event.getEntity();
        // Effects are applied on the server side only.
        if (victim.level().isClientSide) return;

        // Stronger the bigger it is.
        int ticks = 40 + 30 * plasmoid.getSize();
        // The plasmoid is passed as the source of the effect.
        victim.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, 0), plasmoid);
    }
}
