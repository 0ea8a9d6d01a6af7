// Stand-in for net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent (NeoForge 21.1):
// posted by ENTITY before a living entity takes damage; listeners may change the amount or cancel it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    /**
     * No setAmount here, unlike NeoForge, so the amount never changes.
     */
    private float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

}
