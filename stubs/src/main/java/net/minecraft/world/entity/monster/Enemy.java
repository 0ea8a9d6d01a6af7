// Stand-in for net.minecraft.world.entity.monster.Enemy (Minecraft 1.21.1): marks hostile creatures.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
