/*
 * Client-only, mod-bus registration of the mod's custom sky rendering. One handler binds two
 * dimension-effects objects, one under the mod's own "space" id and one over the vanilla overworld
 * effects key. The other loads ten shader programs, all with position-only vertices, and passes
 * each loaded instance to a static setter on SpaceRenderer, BeyondSpace or ShaderComposite, from
 * which the render code draws.
 */
package dev.dratalio.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.dratalio.Dratalio;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Client-side registration of dimension effects and shaders (mod bus). */
@EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ClientSetup() {}

    /**
     * Dimension types look up their sky and fog effects by these keys.
     */
    @SubscribeEvent
    public static void registerEffects(RegisterDimensionSpecialEffectsEvent event) {
        // The "space" key is new, so it only affects dimension types that name it.
        event.register(Dratalio.id("space"), new SpaceEffects());
        // The overworld effects slot gets the planet sky.
        event.register(BuiltinDimensionTypes.OVERWORLD_EFFECTS, new PlanetSkyEffects());
    }

    /**
     * Each ShaderInstance reads its program definition from the event's resource provider when
     * constructed, so a missing or broken shader file throws IOException out of this handler. The
     * event fires again on resource reload, and the setters then get fresh instances.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Position-only format: these programs get bare vertex positions with no colour, UV or
        // normal attributes, so their meshes must be built to match.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("planet"), DefaultVertexFormat.POSITION),
                SpaceRenderer::setPlanetShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("atmosphere"), DefaultVertexFormat.POSITION),
                SpaceRenderer::setAtmosphereShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("sky"), DefaultVertexFormat.POSITION),
                SpaceRenderer::setSkyShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("ring"), DefaultVertexFormat.POSITION),
                SpaceRenderer::setRingShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("atmo_sky"), DefaultVertexFormat.POSITION),
                SpaceRenderer::setAtmoSkyShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("flare"), DefaultVertexFormat.POSITION),
                SpaceRenderer::setFlareShader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("blackhole"), DefaultVertexFormat.POSITION),
                SpaceRenderer::setBlackHoleShader);
        // This shader belongs to BeyondSpace rather than SpaceRenderer, so its setter lives there.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("beyond"), DefaultVertexFormat.POSITION),
                BeyondSpace::setShader);
        // Sky composite and its prep pass.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("sky_composite"), DefaultVertexFormat.POSITION),
                ShaderComposite::setShader);
        // The prep shader goes to its own setter on ShaderComposite, separate from the composite
        // shader registered just above.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), Dratalio.id("sky_prep"), DefaultVertexFormat.POSITION),
                ShaderComposite::setPrep);
    }
}
