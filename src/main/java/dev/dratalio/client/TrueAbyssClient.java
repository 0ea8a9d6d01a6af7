/*
 * Runs the client side of the Abyss dimension. Each client tick counts whole minutes of game time
 * while the player is in the dimension; on a new minute it plays a heartbeat sound and records the
 * wall-clock time of the beat. The camera-angle handler reads that time and passes a two-pulse
 * shake amplitude to ShipSightClient.shake for up to 1.5 seconds. Logging out clears both pieces
 * of state. The mod-bus ModEvents registers the model layers, a Stalker renderer, one Voyager
 * renderer per entry of TrueAbyss.VOYAGERS, the dark water and the black entry screen, while each
 * Voyager's index picks its skin and offsets its seated pose.
 */
package dev.dratalio.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dratalio.Dratalio;
import dev.dratalio.DratalioSounds;
import dev.dratalio.abyss.StalkerEntity;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.abyss.VoyagerEntity;

import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionTransitionScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3f;

/**
 * Client side of the True Abyss : the heartbeat, the Stalker and Voyager
 * rendering, the abyssal water and a black screen on the dimension transition.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class TrueAbyssClient {
    private TrueAbyssClient() {
    }

    private static final ResourceLocation STALKER_TEXTURE = Dratalio.id("textures/entity/stalker.png");
    /**
     * Registered in ModEvents.layers with a 64x32 texture sheet and baked by StalkerRenderer.
     */
    private static final ModelLayerLocation STALKER_LAYER =
            new ModelLayerLocation(Dratalio.id("stalker"), "main");
    // One model layer for every voyager : only the skin and the index-based
    // pose offsets differ from one to the next.
    private static final ModelLayerLocation VOYAGER_LAYER =
            new ModelLayerLocation(Dratalio.id("voyager"), "main");

    /**
     * Beat of the Abyss : one full heartbeat every sixty seconds, embodied by a
     * short burst of camera shake. Gated by world presence so the beats never
     * "catch up" when a player returns to the dimension after an absence.
     */
    private static final long BEAT_TICKS = 1200L;
    /**
     * Packed ARGB with full alpha, returned for both the in-world and the fluid-stack tint.
     */
    private static final int WATER_TINT = 0xFF0A090B;

    /**
     * Index of the last minute seen, as game time divided by BEAT_TICKS; Long.MIN_VALUE means no
     * reading yet, so the first tick in the dimension only records the minute instead of beating.
     */
    private static long lastBeat = Long.MIN_VALUE;
    /**
     * Wall-clock milliseconds of the last beat, or -1 when no shake is running; onTick sets it and
     * onCamera clears it once the shake is over.
     */
    private static long beatAt = -1L;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Dropping the minute index here makes the first tick after a return re-seed it, so
        // minutes spent elsewhere never fire a beat.
        if (mc.level == null || mc.player == null || !TrueAbyss.is(mc.level)) {
            lastBeat = Long.MIN_VALUE;
            return;
        }
        // Integer division gives the minute index: game time 2399 gives 1 and 2400 gives 2, so a
        // beat fires when game time crosses a multiple of 1200.
        long beat = mc.level.getGameTime() / BEAT_TICKS;
        if (lastBeat == Long.MIN_VALUE) {
            lastBeat = beat;
            return;
        }
        // Any change of index fires, including a backward jump in game time.
        if (beat == lastBeat) return;
        lastBeat = beat;
        // Wall-clock time rather than game time, so the per-frame shake in onCamera runs in real
        // time whatever the tick rate.
        beatAt = Util.getMillis();
        // The heartbeat sound itself : ambient channel, non-positional.
        mc.getSoundManager().play(new Beat());
    }

    /** The beat driving the shake : a first impact, then a weaker second one. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (beatAt < 0) return;
        // Seconds elapsed since the beat.
        double t = (Util.getMillis() - beatAt) / 1000.0;
        // Past 1.5 s both pulses have decayed to almost nothing, and clearing the stamp stops the
        // calls to shake.
        if (t > 1.5) {
            beatAt = -1;
            return;
        }
        // Two pulses start 0.05 s and 0.35 s after the beat, weighted 0.9 and 0.6. At t = 0.09 the
        // first is at its peak, exp(-0.28) ≈ 0.756, and the second has not started, so amp ≈ 0.68.
        float amp = (float) (0.9 * pulse(t - 0.05) + 0.6 * pulse(t - 0.35));
        dev.dratalio.client.ShipSightClient.shake(event, amp);
    }

    /** Thump then an exponential kick : silent before the impact, fast rise, slow release. */
    private static double pulse(double t) {
        // Rises linearly to 1 over the first 0.04 s, then decays at a rate of 7 per second. For
        // example, t = 0.02 gives 0.5 × exp(-0.14) ≈ 0.435 and t = 0.1 gives exp(-0.7) ≈ 0.497.
        return t < 0 ? 0.0 : Math.min(1.0, t / 0.04) * Math.exp(-t * 7.0);
    }

    /** Never carry a beat's state into the next session. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lastBeat = Long.MIN_VALUE;
        beatAt = -1;
    }

    /** The heartbeat of the dimension : played once per minute, never positioned in 3D. */
    private static final class Beat extends AbstractTickableSoundInstance {
        Beat() {
            // Non-looping and with no delay, so each instance plays the sound once, starting as
            // soon as it is queued.
            super(DratalioSounds.ABYSS_HEARTBEAT.get(), SoundSource.AMBIENT,
                    SoundInstance.createUnseededRandom());
            this.looping = false;
            this.delay = 0;
            // A relative position of zero with no attenuation places the sound on the listener, so
            // its volume does not depend on where the player stands.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.volume = 1.0F;
            this.pitch = 1.0F;
        }

        /**
         * Empty on purpose: volume and pitch stay fixed for the whole sound.
         */
        @Override
        public void tick() {
        }
    }

    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // The same unscaled humanoid mesh serves both layers; the Voyager sheet is 64x64, the
            // Stalker sheet 64x32.
            event.registerLayerDefinition(STALKER_LAYER, () -> LayerDefinition.create(
                    HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F), 64, 32));
            event.registerLayerDefinition(VOYAGER_LAYER, () -> LayerDefinition.create(
                    HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F), 64, 64));
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(TrueAbyss.STALKER.get(), StalkerRenderer::new);
            // The index is copied into a local so each renderer factory keeps its own value, since
            // the loop variable changes and cannot be captured.
            for (int i = 0; i < TrueAbyss.VOYAGERS.size(); i++) {
                int index = i;
                event.registerEntityRenderer(TrueAbyss.VOYAGERS.get(i).get(),
                        ctx -> new VoyagerRenderer(ctx, index));
            }
        }

        /** The Abyss is entered through a plain black screen. */
        @SubscribeEvent
        public static void transition(RegisterDimensionTransitionScreenEvent event) {
            // The constructor reference fits because BlackScreen takes the same (BooleanSupplier,
            // Reason) pair as ReceivingLevelScreen.
            event.registerIncomingEffect(TrueAbyss.LEVEL, BlackScreen::new);
        }

        /**
         * The Abyss water : vanilla textures, a near-black tint and a thick,
         * dark fog below the surface.
         */
        @SubscribeEvent
        public static void fluids(RegisterClientExtensionsEvent event) {
            event.registerFluidType(new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    // Vanilla water sprites, darkened by WATER_TINT.
                    return ResourceLocation.withDefaultNamespace("block/water_still");
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return ResourceLocation.withDefaultNamespace("block/water_flow");
                }

                @Override
                public int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
                    return WATER_TINT;
                }

                @Override
                public int getTintColor(FluidStack stack) {
                    return WATER_TINT;
                }

                /** Below the surface there is almost nothing left to see. */
                @Override
                public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                               int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                    // The fog colour is fixed and ignores every argument, including the fluid
                    // colour computed before it.
                    return new Vector3f(0.010F, 0.008F, 0.010F);
                }

                @Override
                public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance,
                                            float partialTick, float nearDistance, float farDistance, FogShape shape) {
                    // Fog starts at the camera and is complete at 6 blocks, replacing the near and
                    // far distances passed in.
                    RenderSystem.setShaderFogStart(0.0F);
                    RenderSystem.setShaderFogEnd(6.0F);
                }
            }, TrueAbyss.WATER_TYPE.get());
        }
    }

    private static final class StalkerRenderer extends MobRenderer<StalkerEntity, HumanoidModel<StalkerEntity>> {
        StalkerRenderer(EntityRendererProvider.Context ctx) {
            // A shadow radius of 0 means the Stalker casts no shadow.
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(STALKER_LAYER)), 0.0F);
        }

        @Override
        public ResourceLocation getTextureLocation(StalkerEntity entity) {
            return STALKER_TEXTURE;
        }
    }

    /** The legs are posed, not walked : limb swing and head turn are ignored. */
    private static final class VoyagerModel extends HumanoidModel<VoyagerEntity> {
        /**
         * Position of this voyager in TrueAbyss.VOYAGERS; it shifts the breathing phase and sets
         * the head turn.
         */
        private final int index;

        VoyagerModel(ModelPart root, int index) {
            super(root);
            this.index = index;
        }

        @Override
        public void setupAnim(VoyagerEntity entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Limb swing, head yaw and head pitch are zeroed before the base animation, so walking
            // and looking never move the parts; every value set below overrides the base pose.
            super.setupAnim(entity, 0.0F, 0.0F, ageInTicks, 0.0F, 0.0F);
            /* Seated pose : legs drawn up and splayed. */
            rightLeg.xRot = -1.4137167F;
            rightLeg.yRot = (float) Math.PI / 10.0F;
            rightLeg.zRot = (float) Math.PI / 40.0F;
            leftLeg.xRot = -1.4137167F;
            leftLeg.yRot = -(float) Math.PI / 10.0F;
            leftLeg.zRot = -(float) Math.PI / 40.0F;
            /* The head nods slowly with the breathing, out of phase between the
             * voyagers; the hat layer follows it. */
            float breath = (float) Math.sin(ageInTicks * 0.05F + this.index * 1.7F);
            head.xRot = 0.55F + 0.03F * breath;
            // Turn centred on index 1.5: index 0 gives -0.225 rad and index 3 gives +0.225 rad.
            head.yRot = (this.index - 1.5F) * 0.15F;
            // The base animation copies the head into the hat before these overrides, so the copy
            // has to be done again here.
            hat.xRot = head.xRot;
            hat.yRot = head.yRot;
            /* The arms hang slightly forward and apart. */
            rightArm.xRot = -0.3F;
            leftArm.xRot = -0.3F;
            rightArm.zRot = 0.1F;
            leftArm.zRot = -0.1F;
        }
    }

    private static final class VoyagerRenderer extends MobRenderer<VoyagerEntity, VoyagerModel> {
        private final ResourceLocation skin;

        VoyagerRenderer(EntityRendererProvider.Context ctx, int index) {
            // The 0.4 shadow radius does not depend on the index.
            super(ctx, new VoyagerModel(ctx.bakeLayer(VOYAGER_LAYER), index), 0.4F);
            // The index selects the skin; for example, index 2 uses voyager_2.png.
            this.skin = Dratalio.id("textures/entity/voyager_" + index + ".png");
            this.addLayer(new SuitLayer(this));
        }

        @Override
        public ResourceLocation getTextureLocation(VoyagerEntity entity) {
            return this.skin;
        }

        /** Lowered so the seated body rests on the ground. */
        @Override
        protected void scale(VoyagerEntity entity, PoseStack pose, float partial) {
            // This runs in the flipped model space of the living-entity renderer, so a positive y
            // moves the body down.
            pose.translate(0.0F, 0.62F, 0.0F);
        }
    }

    /**
     * The scavenged suit, drawn like vanilla draws armor : one plate model per
     * slot, worn at the position of the matching part of the posed body.
     */
    private static final class SuitLayer extends RenderLayer<VoyagerEntity, VoyagerModel> {
        SuitLayer(RenderLayerParent<VoyagerEntity, VoyagerModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, VoyagerEntity entity,
                           float limbSwing, float limbSwingAmount, float partial,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // Fixed order of the four armour slots; each pass draws one plate model.
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                HumanoidModel<?> model = SuitModels.model(slot);
                // A slot with no model from SuitModels is skipped.
                if (model == null) continue;
                // Copies the seated pose (legs, nodding head, arms) onto the plate model so each
                // plate follows its body part; the raw cast is needed because the model's type is
                // a wildcard.
                this.getParentModel().copyPropertiesTo((HumanoidModel) model);
                boolean legs = slot == EquipmentSlot.LEGS;
                VertexConsumer vc = buffers.getBuffer(
                        RenderType.armorCutoutNoCull(legs ? DENSUS_LEGS : DENSUS));
                int overlay = OverlayTexture.NO_OVERLAY;
                // Head draws the helmet only, chest the body and both arms, legs the waist and
                // both legs, and feet both legs only.
                if (slot == EquipmentSlot.HEAD) {
                    model.head.render(pose, vc, light, overlay);
                } else if (slot == EquipmentSlot.CHEST) {
                    model.body.render(pose, vc, light, overlay);
                    model.rightArm.render(pose, vc, light, overlay);
                    model.leftArm.render(pose, vc, light, overlay);
                } else {
                    if (legs) model.body.render(pose, vc, light, overlay);
                    model.rightLeg.render(pose, vc, light, overlay);
                    model.leftLeg.render(pose, vc, light, overlay);
                }
            }
        }
    }

    private static final ResourceLocation DENSUS =
            Dratalio.id("textures/models/armor/densus_suit_layer_1.png");
    private static final ResourceLocation DENSUS_LEGS =
            Dratalio.id("textures/models/armor/densus_suit_layer_2.png");

    /** The receiving screen of the Abyss : an opaque black fill, with no background. */
    static final class BlackScreen extends ReceivingLevelScreen {
        BlackScreen(BooleanSupplier ready, ReceivingLevelScreen.Reason reason) {
            super(ready, reason);
        }

        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // super.render is never called, so nothing but the opaque full-screen black fill is
            // drawn.
            g.fill(0, 0, this.width, this.height, 0xFF000000);
        }

        @Override
        public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // Deliberately no blurred background.
        }
    }
}
