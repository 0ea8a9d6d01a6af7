/*
 * Client-only registration on the mod event bus. The first handler registers a mesh definition for
 * each species under its name; the second binds each entity type to a renderer whose Def points at
 * that same layer. The layer name is the link between the two handlers: bakeLayer in
 * CreatureRenderer looks up the location that layer() builds here, so a name used in renderers()
 * needs a matching entry in layers(). Texture paths are derived from the same name.
 */
package dev.dratalio.client.fauna;

import dev.dratalio.Dratalio;
import dev.dratalio.fauna.Fauna;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FaunaClient {
    private FaunaClient() {
    }

    /**
     * Both handlers build their locations through this, so the same name always gives the same id
     * with the "main" layer.
     */
    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(Dratalio.id(name), "main");
    }

    /**
     * Example: "veceri" gives textures/entity/veceri.png and textures/entity/veceri_glow.png under
     * the Dratalio.id namespace.
     */
    private static CreatureRenderer.Def def(String name, String[] parts, float shadow, float scale,
                                            boolean translucent) {
        return new CreatureRenderer.Def(layer(name), parts,
                Dratalio.id("textures/entity/" + name + ".png"),
                Dratalio.id("textures/entity/" + name + "_glow.png"),
                shadow, scale, translucent);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The order here does not matter, but each name must match the one passed to def() in
        // renderers().
        event.registerLayerDefinition(layer("sandworm"), FaunaModels::sandworm);
        event.registerLayerDefinition(layer("strisantine"), FaunaModels::strisantine);
        event.registerLayerDefinition(layer("veceri"), FaunaModels::veceri);
        event.registerLayerDefinition(layer("garoulou"), FaunaModels::garoulou);
        event.registerLayerDefinition(layer("marchapod"), FaunaModels::marchapod);
        event.registerLayerDefinition(layer("translucent_angel"), FaunaModels::translucentAngel);
        event.registerLayerDefinition(layer("lumineause"), FaunaModels::lumineause);
        event.registerLayerDefinition(layer("abyssal_lantern"), FaunaModels::abyssalLantern);
        event.registerLayerDefinition(layer("longtong"), FaunaModels::longtong);
        event.registerLayerDefinition(layer("machepierre"), FaunaModels::machepierre);
        event.registerLayerDefinition(layer("voilance"), FaunaModels::voilance);
        event.registerLayerDefinition(layer("colossal_sandworm"), FaunaModels::colossalSandworm);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both sandworm types use SandwormRenderer so they can sink into the ground. That class
        // replaces the shadow radius each frame, so the 1.4 given here only applies before the
        // first frame.
        event.registerEntityRenderer(Fauna.SANDWORM.get(),
                c -> new SandwormRenderer(c, def("sandworm", FaunaModels.SANDWORM_PARTS, 1.4f, 1f, false)));
        event.registerEntityRenderer(Fauna.STRISANTINE.get(),
                c -> new CreatureRenderer<>(c, def("strisantine", FaunaModels.STRISANTINE_PARTS, 0.7f, 1f, false)));
        event.registerEntityRenderer(Fauna.VECERI.get(),
                c -> new CreatureRenderer<>(c, def("veceri", FaunaModels.VECERI_PARTS, 0.6f, 1f, false)));
        event.registerEntityRenderer(Fauna.GAROULOU.get(),
                c -> new CreatureRenderer<>(c, def("garoulou", FaunaModels.GAROULOU_PARTS, 1.1f, 1.45f, false)));
        event.registerEntityRenderer(Fauna.MARCHAPOD.get(),
                c -> new CreatureRenderer<>(c, def("marchapod", FaunaModels.MARCHAPOD_PARTS, 0.8f, 1f, false)));
        event.registerEntityRenderer(Fauna.TRANSLUCENT_ANGEL.get(),
                c -> new CreatureRenderer<>(c,
                        def("translucent_angel", FaunaModels.TRANSLUCENT_ANGEL_PARTS, 0.5f, 1f, true)));
        event.registerEntityRenderer(Fauna.LUMINEAUSE.get(),
                c -> new CreatureRenderer<>(c, def("lumineause", FaunaModels.LUMINEAUSE_PARTS, 0.2f, 1f, false)));
        event.registerEntityRenderer(Fauna.ABYSSAL_LANTERN.get(),
                c -> new CreatureRenderer<>(c,
                        def("abyssal_lantern", FaunaModels.ABYSSAL_LANTERN_PARTS, 0.3f, 1f, false)));
        // Sliaplasme has no layer definition above because it reuses the vanilla slime meshes.
        event.registerEntityRenderer(Fauna.SLIAPLASME.get(), SliaplasmeRenderer::new);
        event.registerEntityRenderer(Fauna.LONGTONG.get(),
                c -> new CreatureRenderer<>(c, def("longtong", FaunaModels.LONGTONG_PARTS, 1.0f, 1.6f, false)));
        event.registerEntityRenderer(Fauna.MACHEPIERRE.get(),
                c -> new CreatureRenderer<>(c, def("machepierre", FaunaModels.MACHEPIERRE_PARTS, 0.8f, 1f, false)));
        event.registerEntityRenderer(Fauna.VOILANCE.get(),
                c -> new CreatureRenderer<>(c, def("voilance", FaunaModels.VOILANCE_PARTS, 1.2f, 1.8f, false)));
        // The 3.5 scale also multiplies the sink depth in SandwormRenderer.
        event.registerEntityRenderer(Fauna.COLOSSAL_SANDWORM.get(),
                c -> new SandwormRenderer(c,
                        def("colossal_sandworm", FaunaModels.COLOSSAL_SANDWORM_PARTS, 1.4f, 3.5f, false)));
    }
}
