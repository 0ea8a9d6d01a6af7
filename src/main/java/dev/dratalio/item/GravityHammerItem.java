package dev.dratalio.item;

import dev.dratalio.DratalioSounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/** The gravity hammer: a slow, heavy weapon whose every hit lands with its slam. */
public class GravityHammerItem extends SwordItem {

    public GravityHammerItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // A null player makes the sound heard by everyone nearby, the attacker included.
        attacker.level().playSound(null, target.blockPosition(), DratalioSounds.GRAVITY_HAMMER_SLAM.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        // The slam sounds first, on every hit. The sword's own hit handling then runs and its
        // result is returned unchanged.
        return super.hurtEnemy(stack, target, attacker);
    }
}
