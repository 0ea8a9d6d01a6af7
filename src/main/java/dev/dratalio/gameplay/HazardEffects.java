/*
 * Applies environmental hazard effects to server players each tick and announces a dimension's
 * hazards when a player enters it. Both handlers take the hazard set from Hazard.of, which is
 * cached per dimension, and skip any hazard whose isProtected check passes. The tick handler only
 * reads and updates the player's own air, freeze, effect and food state, so nothing is shared
 * between players. Damage uses this mod's own damage types, looked up in the level's registry when
 * the damage is dealt.
 */
package dev.dratalio.gameplay;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.jump.ShipLife;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A veszelyzona hatasa - csak space suit nelkul (vagy hianyzo modullal):
 * <ul>
 *   <li>oxygen: a levego gyorsan fogy, majd fulladas</li>
 *   <li>heat: meggyullad</li>
 *   <li>cold: fagy, lassan sebzes</li>
 *   <li>toxic: mergezes + sebzes</li>
 *   <li>gravity: lassitas, lassabb banyaszas, gyorsabb ehezes</li>
 * </ul>
 *
 * Egyedi sebzestipusok ({@link #VACUUM}, {@link #TOXIC}, {@link #COLD}).
 */
@EventBusSubscriber(modid = "dratalio")
public final class HazardEffects {

    public static final ResourceKey<DamageType> VACUUM = key("vacuum");
    public static final ResourceKey<DamageType> TOXIC = key("toxic");
    public static final ResourceKey<DamageType> COLD = key("cold");

    private HazardEffects() {}

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Dratalio.id(name));
    }

    /**
     * Both lookups are the throwing variants, so a damage type key missing from the registry fails
     * at the moment of damage rather than when the key is created.
     */
    private static DamageSource source(ServerPlayer p, ResourceKey<DamageType> type) {
        return new DamageSource(p.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type));
    }

    /** Minden tickben fut - veszely nelkuli dimenzioban nem csinal semmit. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Creative, spectator and dead players, or a disabled config switch, end the handler
        // before any hazard work.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !Config.HAZARDS.get() || p.isCreative() || p.isSpectator() || !p.isAlive()) {
            return;
        }
        // hajorepules kozben rogzitett jatekosra nem hat
        if (ShipFlight.frozen(p)) {
            return;
        }
        Set<Hazard> hazards = Hazard.of(p.level().dimension());
        if (hazards.isEmpty()) {
            return;
        }
        // True on one tick in every 20, so heat, toxic and gravity act about once per second while
        // oxygen and cold act every tick.
        boolean second = p.tickCount % 20 == 0;
        // hajo fedelzeten a levegohiany nem hat (eletfenntartas)
        boolean aboard = ShipLife.aboard(p);
        for (Hazard h : hazards) {
            if (h.isProtected(p)) {
                continue;
            }
            // Checked after protection, so a ship's life support only replaces the suit for
            // oxygen; the other hazards still apply on board.
            if (h == Hazard.OXYGEN && aboard) {
                continue;
            }
            switch (h) {
                case OXYGEN -> {
                    // gyors fogyas; -20-nal sebzes es ujrakezdes 0-rol
                    int air = p.getAirSupply() - 5;
                    if (air <= -20) {
                        air = 0;
                        p.hurt(source(p, VACUUM), 2.0F);
                    }
                    p.setAirSupply(air);
                }
                case HEAT -> {
                    if (second) {
                        p.igniteForSeconds(3.0F);
                    }
                }
                case COLD -> {
                    // fagyas tickenkent, legfeljebb 40 tickkel a teljes fagyas folott
                    int required = p.getTicksRequiredToFreeze();
                    int frozen = p.getTicksFrozen();
                    // Freezing grows 3 per tick but is capped 40 ticks above the required amount:
                    // with a requirement of 140 it stops at 180.
                    p.setTicksFrozen(Math.min(required + 40, frozen + 3));
                    // Cold damage needs a tick count divisible by 40, a fully frozen player, and
                    // canFreeze returning false.
                    if (p.tickCount % 40 == 0 && p.isFullyFrozen() && !p.canFreeze()) {
                        p.hurt(source(p, COLD), 1.0F);
                    }
                }
                case TOXIC -> {
                    // masodpercenkent megfrissitjuk (5 mp idotartam), vedelem utan hamar elmulik
                    if (second) {
                        // A 100-tick poison is renewed every second, so it wears off within 5
                        // seconds of leaving the zone or gaining protection.
                        p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0, false, true, true));
                        // 60 is a multiple of 20, so this test can pass inside the once-per-second
                        // branch, giving extra damage every third second.
                        if (p.tickCount % 60 == 0) {
                            p.hurt(source(p, TOXIC), 1.0F);
                        }
                    }
                }
                case GRAVITY -> {
                    if (second) {
                        // The 50-tick effects are renewed every 20 ticks, so they never lapse
                        // while the player stays exposed; amplifier 1 is Slowness II.
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1, false, false, true));
                        p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 50, 0, false, false, true));
                        p.causeFoodExhaustion(0.4F);
                    }
                }
            }
        }
    }

    /** Dimenziovaltaskor egyszer kiirja a veszelyeket - es hogy melyik ellen van vedelem. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Config.HAZARDS.get()) {
            return;
        }
        Set<Hazard> hazards = Hazard.of(event.getTo());
        if (hazards.isEmpty()) {
            return;
        }
        MutableComponent msg = Component.translatable("message.dratalio.hazards")
                .withStyle(ChatFormatting.GOLD);
        boolean first = true;
        for (Hazard h : hazards) {
            // The first hazard is preceded by a space and each later one by a comma, so the list
            // follows the heading text directly.
            msg.append(Component.literal(first ? " " : ", "));
            first = false;
            boolean ok = h.isProtected(p);
            msg.append(h.label().copy().withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED))
                    .append(Component.translatable(ok ? "message.dratalio.protected"
                            : "message.dratalio.unprotected")
                            .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        p.sendSystemMessage(msg);
    }
}
