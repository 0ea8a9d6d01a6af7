package dev.dratalio.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Sky compositing while an Iris shader pack is active. After the level has rendered, the sky
 * objects draw into an offscreen target, which is then merged over the main frame.
 *
 * <p>The merge runs in passes:
 * <ol>
 *   <li>draw the sky objects into their own offscreen target;</li>
 *   <li>run the prep shader over the world frame into a private copy — the main target cannot be
 *       sampled while it is bound — and once more into a mipmapped target;</li>
 *   <li>restore the main target and blend the offscreen sky over it with the merge shader.</li>
 * </ol>
 * Afterwards ships, the beyond-bubble and deferred jump-terminal panels are drawn on the main
 * target. Without a level nothing is done.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ShaderComposite {

    private ShaderComposite() {}

    private static ShaderInstance shader;
    private static ShaderInstance prep;

    static void setShader(ShaderInstance instance) { shader = instance; }
    static void setPrep(ShaderInstance instance) { prep = instance; }

    /** Offscreen target the sky objects paint into. */
    private static TextureTarget sky;
    /** Private copy of this frame's world — the main target cannot be sampled while it is bound. */
    private static TextureTarget copy;
    /** Output of the second prep pass, mipmapped for the merge shader. */
    private static TextureTarget packSky;

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        dev.dratalio.compat.DistantHorizons.nextFrame();
        // Terminal panels drawn last frame must not survive into this one.
        JumpTerminalRenderer.clearDeferred();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!dev.dratalio.compat.Iris.packActive()) return;
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;

        RenderTarget main = mc.getMainRenderTarget();
        if (shader != null && prep != null && SpaceRenderer.ready()) {
            sky = target(sky, main);

            // Pass 1 — the sky objects paint into their own target.
            sky.bindWrite(true);
            boolean drawn;
            SpaceRenderer.offscreen = true;
            try {
                // A non-short-circuit OR is used so both renderers always draw; with || the planet
                // sky would be skipped whenever the space sky drew.
                drawn = SpaceRenderer.renderSky(event) | PlanetSkyRenderer.renderAfterShaders(event);
            } finally {
                SpaceRenderer.offscreen = false;
            }
            // The merge passes are skipped when nothing was drawn offscreen, but the main target
            // is still rebound below.
            if (drawn) {
                composite(sky, main);
            }
        }

        // Back on the main target: the remaining after-level work, then the extra draws.
        main.bindWrite(true);
        SpaceRenderer.afterLevel(event, true);
        boolean ships = !ShipSightClient.idle();
        boolean bubble = JumpEffect.beyond() != null;
        // Deferred terminal panels, drawn after the merge.
        boolean panels = JumpTerminalRenderer.hasDeferred();
        // When none of the three extra draws is needed, the model-view stack is left untouched.
        if (!ships && !bubble && !panels) return;
        // Restore the camera's model-view for these world-space draws.
        var view = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        // 515 is GL_LEQUAL, so fragments at equal depth still pass.
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        if (ships) ShipSightClient.render(event);
        if (bubble) BeyondSpace.render(event);
        if (panels) JumpTerminalRenderer.renderDeferred(event.getCamera().getPosition(), mc.renderBuffers().bufferSource());
        // The pop must pair with the push above; applying again restores the previous model-view
        // for later renderers.
        view.popMatrix();
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
    }

    /** Resize-tracking clear-to-transparent scratch target. */
    private static TextureTarget target(TextureTarget t, RenderTarget main) {
        if (t == null) {
            // The target has no depth buffer, so sky depth cannot come from it.
            t = new TextureTarget(main.width, main.height, false, net.minecraft.client.Minecraft.ON_OSX);
        } else if (t.width != main.width || t.height != main.height) {
            t.resize(main.width, main.height, net.minecraft.client.Minecraft.ON_OSX);
        }
        // Clearing to fully transparent every frame keeps last frame's sky from showing wherever
        // nothing is drawn this frame.
        t.setClearColor(0, 0, 0, 0);
        t.clear(net.minecraft.client.Minecraft.ON_OSX);
        return t;
    }

    /** Weight handed to the merge shader in the w component of its View uniform. */
    private static final float TRANSMIT = 0.80f;

    /** Pass 2 onward: run the prep passes over the scene, then blend the sky target onto the main frame. */
    private static void composite(TextureTarget skyTarget, RenderTarget main) {
        // Iris's depth without translucent geometry, if it offers one; otherwise the main depth.
        int worldDepth = dev.dratalio.compat.Iris.depthWithoutTranslucents();
        dev.dratalio.compat.DistantHorizons.LodDepth lod = dev.dratalio.compat.DistantHorizons.lodDepth();
        // A non-positive id is treated as Iris offering no such texture.
        int worldDepthBound = worldDepth > 0 ? worldDepth : main.getDepthTextureId();
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, main.getColorTextureId());
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(1, main.getDepthTextureId());
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(2, worldDepthBound);
        // Unit 3 is bound to 0 when Distant Horizons gives no LOD depth; the View z component of
        // 0.0 tells the shader the same.
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(3, lod != null ? lod.texture() : 0);

        // The scene, copied out because it cannot be sampled while bound as the write target.
        copy = target(copy, main);
        copy.bindWrite(true);
        // The w component selects the prep pass: 0.0 for the plain copy, 1.0 for the mipmapped
        // pass.
        prep.safeGetUniform("View").set(0.0f, 0.0f, lod != null ? 1.0f : 0.0f, 0.0f);
        SpaceRenderer.drawMesh(SpaceRenderer.screenQuad(), prep, new org.joml.Matrix4f(), new org.joml.Matrix4f());

        // ── Pass 2.5 — a second prep pass, mipmapped for sampling ──
        packSky = target(packSky, main);
        packSky.bindWrite(true);
        prep.safeGetUniform("View").set(0.0f, 0.0f, lod != null ? 1.0f : 0.0f, 1.0f);
        SpaceRenderer.drawMesh(SpaceRenderer.screenQuad(), prep, new org.joml.Matrix4f(), new org.joml.Matrix4f());
        // The filters are set and mipmaps rebuilt every frame, since the level above was just
        // redrawn.
        com.mojang.blaze3d.systems.RenderSystem.bindTexture(packSky.getColorTextureId());
        com.mojang.blaze3d.platform.GlStateManager._texParameter(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER,
                org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR);
        com.mojang.blaze3d.platform.GlStateManager._texParameter(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER,
                org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL30.glGenerateMipmap(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);

        // Merge the offscreen sky over the main frame with premultiplied-alpha blending.
        main.bindWrite(true);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, skyTarget.getColorTextureId());
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(4, copy.getColorTextureId());
        // Units 4 and 5 hold the two prep outputs, which the merge reads while the main target is
        // bound for writing.
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(5, packSky.getColorTextureId());
        shader.safeGetUniform("View").set(0.0f, 0.0f, lod != null ? 1.0f : 0.0f, TRANSMIT);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // Source factor ONE expects the sky colors already multiplied by their alpha; a
        // transparent texel leaves the frame unchanged.
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        SpaceRenderer.drawMesh(SpaceRenderer.screenQuad(), shader, new org.joml.Matrix4f(), new org.joml.Matrix4f());
        // Default blend and depth state are restored so the draws after the merge see the usual
        // setup.
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        // Unbind the texture units used above.
        for (int unit = 0; unit <= 5; unit++) com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(unit, 0);
    }
}
