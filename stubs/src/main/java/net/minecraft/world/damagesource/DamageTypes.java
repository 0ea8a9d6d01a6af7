// Stand-in for net.minecraft.world.damagesource.DamageTypes (Minecraft 1.21.1): the keys of the
// vanilla damage types the host and mod use, and their values for the server's registry.
package net.minecraft.world.damagesource;

import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** The vanilla types, for the registry that holds them. */
    static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        // Unlike vanilla's, these types carry no scaling, damage effects or death message type.
        register.accept(IN_FIRE, new DamageType("inFire", 0.1F));
        register.accept(ON_FIRE, new DamageType("onFire", 0.0F));
        register.accept(FALL, new DamageType("fall", 0.0F));
        register.accept(DROWN, new DamageType("drown", 0.0F));
        register.accept(FREEZE, new DamageType("freeze", 0.0F));
        register.accept(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        register.accept(MOB_ATTACK, new DamageType("mob", 0.1F));
        register.accept(PLAYER_ATTACK, new DamageType("player", 0.1F));
    }
}
