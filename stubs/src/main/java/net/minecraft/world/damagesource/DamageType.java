// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft 1.21.1): a kind of damage (its
// message id and the exhaustion it causes). Data-driven: the server's DAMAGE_TYPE registry holds the
// vanilla ones (DamageTypes.bootstrap) and those of data/*/damage_type/*.json (CODEC).
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DamageType(String msgId, float exhaustion) {
    /**
     * The real codec also requires a scaling field.
     */
    public static final Codec<DamageType> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion)
    ).apply(i, DamageType::new));
}
