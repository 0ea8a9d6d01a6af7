// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (Minecraft 1.21.1): a still living
// entity that holds equipment (the mod uses one as a camera rig).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    /**
     * Never moves here, while vanilla stands fall.
     */
    @Override
    public void travel(Vec3 input) {
    }
}
