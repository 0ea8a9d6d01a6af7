// Stand-in for net.minecraft.world.entity.EquipmentSlotGroup (Minecraft 1.21.1): the slots where an
// item's attribute modifiers apply.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY,
    MAINHAND,
    OFFHAND,
    HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    ARMOR,
    BODY
}
