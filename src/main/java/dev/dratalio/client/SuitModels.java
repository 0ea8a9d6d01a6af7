/*
 * Gives the space-suit armour items their own client models, one per armour slot. During layer
 * registration, each slot gets a humanoid mesh inflated by that slot's GROW amount. A single item
 * extension, shared by all twelve suit items, then asks model(slot) for the mesh to draw.
 * model(slot) bakes each layer from the entity-model set on first use and caches it in MODELS, so
 * a slot is only looked up once rendering has started.
 */
package dev.dratalio.client;

import dev.dratalio.Dratalio;
import dev.dratalio.item.DratalioItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Per-slot layer meshes for the space suits. Each armour slot grows the base humanoid mesh by
 * its own amount; the {@link IClientItemExtensions} returns the part baked for the slot queried.
 */
@EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SuitModels {

    /** How far each part stands off the body. */
    private static final Map<EquipmentSlot, Float> GROW = new EnumMap<>(Map.of(
            EquipmentSlot.HEAD, 0.6f,
            EquipmentSlot.CHEST, 0.4f,
            EquipmentSlot.LEGS, 0.3f,
            EquipmentSlot.FEET, 0.4f));

    /**
     * These keys decide which slots are registered and rendered; each key also needs a GROW entry.
     */
    private static final Map<EquipmentSlot, ModelLayerLocation> LAYERS = new EnumMap<>(EquipmentSlot.class);
    /**
     * Filled lazily by model(slot); nothing shown clears it, so each slot is baked once and the
     * result is reused.
     */
    private static final Map<EquipmentSlot, HumanoidModel<LivingEntity>> MODELS = new EnumMap<>(EquipmentSlot.class);

    static {
        LAYERS.put(EquipmentSlot.HEAD, new ModelLayerLocation(Dratalio.id("space_suit"), "head"));
        LAYERS.put(EquipmentSlot.CHEST, new ModelLayerLocation(Dratalio.id("space_suit"), "chest"));
        LAYERS.put(EquipmentSlot.LEGS, new ModelLayerLocation(Dratalio.id("space_suit"), "legs"));
        LAYERS.put(EquipmentSlot.FEET, new ModelLayerLocation(Dratalio.id("space_suit"), "feet"));
    }

    private SuitModels() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (Map.Entry<EquipmentSlot, ModelLayerLocation> e : LAYERS.entrySet()) {
            // Unboxing a missing GROW entry would throw a NullPointerException here, so every
            // LAYERS key needs a GROW value.
            float grow = GROW.get(e.getKey());
            // The supplier captures this slot's own grow value, so the chest layer, for example,
            // is built with a 0.4 deformation and a 64×32 texture.
            event.registerLayerDefinition(e.getValue(),
                    () -> LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(grow), 0f), 64, 32));
        }
    }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                HumanoidModel<?> model = model(slot);
                // Slots outside LAYERS, such as the hands, get null from model, so the caller's
                // original model is kept.
                return model != null ? model : original;
            }
        }, DratalioItems.SPACE_SUIT_HELMET.get(), DratalioItems.SPACE_SUIT_CHESTPLATE.get(),
           DratalioItems.SPACE_SUIT_LEGGINGS.get(), DratalioItems.SPACE_SUIT_BOOTS.get(),
           DratalioItems.ARCENIEL_SUIT_HELMET.get(), DratalioItems.ARCENIEL_SUIT_CHESTPLATE.get(),
           DratalioItems.ARCENIEL_SUIT_LEGGINGS.get(), DratalioItems.ARCENIEL_SUIT_BOOTS.get(),
           DratalioItems.DENSUS_SUIT_HELMET.get(), DratalioItems.DENSUS_SUIT_CHESTPLATE.get(),
           DratalioItems.DENSUS_SUIT_LEGGINGS.get(), DratalioItems.DENSUS_SUIT_BOOTS.get());
    }

    /** The render model for {@code slot}, baked from the entity-model set on first use. */
    static HumanoidModel<LivingEntity> model(EquipmentSlot slot) {
        ModelLayerLocation layer = LAYERS.get(slot);
        if (layer == null) return null;
        // The first CHEST lookup bakes the "chest" layer, and later CHEST lookups return that same
        // instance.
        return MODELS.computeIfAbsent(slot, s ->
                new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(layer)));
    }
}
