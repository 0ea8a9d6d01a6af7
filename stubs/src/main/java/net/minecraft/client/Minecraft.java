// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.21.1): the game client of the integrated server.
// connect(ServerPlayer) gives it a LocalPlayer mirroring that player, in the ClientLevel of the player's dimension;
// tick() follows the player (respawn, dimension change with its transition screen, logout), runs the client tick
// events, the key-driven interaction events, the open screen, the music (in a world) and the sounds; renderFrame()
// posts the frame, level-stage, camera/fog and HUD events, renders entities, block entities and the open screen, and
// returns the frame's GuiGraphics (nothing is drawn; the text asked for is kept). Screens, options, key mappings, sounds and toasts keep their state.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.Musics;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.DimensionTransitionScreenManager;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;

public class Minecraft {
    /**
     * Fixed at false here, while the game sets it from the operating system it runs on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    private final MinecraftServer server;
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final ToastComponent toasts = new ToastComponent(this);
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityModelSet entityModels;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Entity cameraEntity;
    public Screen screen;
    private int ticks;

    /** The client of this integrated server; builds the model set and the registered renderers. */
    public Minecraft(MinecraftServer server) {
        // There is one game client: the one before leaves its world first (its logout handlers run).
        if (instance != null) instance.disconnect();
        instance = this;
        this.server = server;
        this.entityModels = new EntityModelSet();
        entityRenderDispatcher.setRenderers(EntityRenderers.createEntityRenderers(
                new EntityRendererProvider.Context(entityModels, font)));
        blockEntityRenderDispatcher.setRenderers(BlockEntityRenderers.createEntityRenderers(
                new BlockEntityRendererProvider.Context(entityModels, font)));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ the player and its level

    /** Joins the world as the mirror of this server player. */
    public void connect(ServerPlayer serverPlayer) {
        level = new ClientLevel((ServerLevel) serverPlayer.level());
        player = new LocalPlayer(this, level, serverPlayer);
        level.addEntity(player);
        cameraEntity = player;
        gameMode = new MultiPlayerGameMode(this);
    }

    /** Whether the client plays as this server player: the same UUID, so also the new ServerPlayer of a respawn. */
    public boolean mirrors(ServerPlayer serverPlayer) {
        return player != null && player.mirrored().getUUID().equals(serverPlayer.getUUID());
    }

    /** Leaves the world: the logout event, then no player, level or screen. */
    public void disconnect() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        level.removeEntity(player.getId(), Entity.RemovalReason.DISCARDED);
        level.close();
        player = null;
        level = null;
        cameraEntity = null;
        gameMode = null;
        setScreen(null);
        soundManager.stop();
    }

    /**
     * Brings the client up to date with its server player: a respawned player (a new ServerPlayer) gets a new
     * LocalPlayer, a dimension change a new ClientLevel (behind the dimension's transition screen, which closes on the
     * next client tick, once the level has been received), a logged-out player disconnects the client; then the
     * LocalPlayer copies the server player's state.
     */
    public void sync() {
        if (player == null) return;
        ServerPlayer mirrored = player.mirrored();
        ServerPlayer current = server.getPlayerList().getPlayer(mirrored.getUUID());
        if (current == null) {
            disconnect();
            return;
        }
        ResourceKey<Level> dimension = current.level().dimension();
        if (!dimension.equals(level.dimension())) {
            int arrival = ticks;
            Screen transition = DimensionTransitionScreenManager.getScreen(dimension)
                    .create(() -> ticks > arrival, ReceivingLevelScreen.Reason.OTHER);
            level.removeEntity(player.getId(), Entity.RemovalReason.CHANGED_DIMENSION);
            level.close();
            level = new ClientLevel((ServerLevel) current.level());
            if (current == mirrored) {
                player.setLevel(level);
                level.addEntity(player);
            }
            setScreen(transition);
        }
        if (current != mirrored) {
            level.removeEntity(player.getId(), Entity.RemovalReason.DISCARDED);
            boolean camera = cameraEntity == player;
            player = new LocalPlayer(this, level, current);
            level.addEntity(player);
            if (camera) cameraEntity = player;
        }
        player.sync();
    }

    /** A system or action-bar message from the server to this client's player. */
    public void handleSystemMessage(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, overlay));
        if (event.isCanceled()) return;
        if (overlay) gui.setOverlayMessage(event.getMessage(), false);
        else gui.getChat().addMessage(event.getMessage());
    }

    // ------------------------------------------------------------------ ticking

    public void tick() {
        sync();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null && screen == null) handleKeybinds();
        if (player != null && !isPaused()) {
            readInput();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        if (screen != null) screen.tick();
        if (player != null) musicManager.tick();
        soundManager.tick(isPaused());
        ticks++;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Use and attack clicks: the interaction event; a use not cancelled acts on the block aimed at, else the item. */
    private void handleKeybinds() {
        // An attack click only posts the interaction event here; the game also attacks the entity
        // or starts breaking the block aimed at, unless the event is cancelled.
        while (options.keyAttack.consumeClick()) {
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack,
                    InteractionHand.MAIN_HAND));
        }
        while (options.keyUse.consumeClick()) startUseItem();
    }

    private void startUseItem() {
        Vec3 eye = player.getEyePosition(1f);
        // Only blocks are picked here, so a use never targets an entity, unlike the game, whose
        // hit result can also be an entity.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getViewVector(1f).scale(4.5)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) return;
            if (hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = gameMode.useItemOn(player, hand, hit);
                if (result.consumesAction() || result == InteractionResult.FAIL) return;
            }
            if (player.getItemInHand(hand).isEmpty()) continue;
            if (gameMode.useItem(player, hand).consumesAction()) return;
        }
    }

    /** The movement keys into the local player's input, then MovementInputUpdateEvent. */
    private void readInput() {
        var input = player.input;
        input.up = options.keyUp.isDown();
        input.down = options.keyDown.isDown();
        input.left = options.keyLeft.isDown();
        input.right = options.keyRight.isDown();
        // Sneaking does not scale these impulses here, unlike the game's keyboard input, which
        // slows them while the player sneaks.
        input.forwardImpulse = input.up == input.down ? 0f : input.up ? 1f : -1f;
        input.leftImpulse = input.left == input.right ? 0f : input.left ? 1f : -1f;
        input.jumping = options.keyJump.isDown();
        input.shiftKeyDown = options.keyShift.isDown();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, input));
    }

    // ------------------------------------------------------------------ rendering

    /** One frame; returns its GuiGraphics, whose drawnText() lists the strings drawn. */
    public GuiGraphics renderFrame() {
        // Every frame uses the same fixed DeltaTracker, where the game reads its timer, so the
        // partial tick does not vary between frames.
        DeltaTracker delta = DeltaTracker.ONE;
        float partialTick = delta.getGameTimeDeltaPartialTick(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        if (level != null && player != null) renderLevel(delta, partialTick);
        GuiGraphics graphics = new GuiGraphics(this);
        if (level != null && player != null && !options.hideGui) renderGui(graphics);
        if (screen != null) screen.render(graphics, -1, -1, partialTick);
        toasts.render(graphics);
        graphics.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        return graphics;
    }

    private void renderLevel(DeltaTracker delta, float partialTick) {
        Camera camera = gameRenderer.getMainCamera();
        Entity eye = cameraEntity != null ? cameraEntity : player;
        camera.setup(level, eye, !options.getCameraType().isFirstPerson(), options.getCameraType().isMirrored(),
                partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(
                camera, partialTick, camera.getYRot(), camera.getXRot(), 0f));
        camera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());

        Vec3 sky = level.getSkyColor(camera.getPosition(), partialTick);
        ViewportEvent.ComputeFogColor fogColor = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera,
                partialTick, (float) sky.x, (float) sky.y, (float) sky.z));
        FogRenderer.setColor(fogColor.getRed(), fogColor.getGreen(), fogColor.getBlue());
        FogRenderer.levelFogColor();
        float renderDistance = options.getEffectiveRenderDistance() * 16f;
        setupFog(camera, FogRenderer.FogMode.FOG_SKY, renderDistance, partialTick);
        Runnable terrainFog = () -> setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, renderDistance, partialTick);

        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(options.fov().get()),
                (float) window.getWidth() / window.getHeight(), 0.05f, renderDistance * 4f);
        Matrix4f modelView = new Matrix4f().rotation(new org.joml.Quaternionf(camera.rotation()).conjugate());
        Frustum frustum = new Frustum(modelView, projection);
        Vec3 cam = camera.getPosition();
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();

        DimensionSpecialEffects effects = level.effects();
        effects.renderSky(level, ticks, partialTick, modelView, camera, projection, false, terrainFog);
        terrainFog.run();
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, modelView, projection, delta, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, modelView, projection, delta, camera);
        renderEntities(camera, frustum, partialTick, poseStack, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelView, projection, delta, camera);
        for (BlockEntity be : level.blockEntities()) {
            blockEntityRenderDispatcher.render(be, partialTick, poseStack, buffers, cam);
        }
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, modelView, projection, delta, camera);
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, modelView, projection, delta, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, modelView, projection, delta, camera);
        effects.renderClouds(level, ticks, partialTick, poseStack, cam.x, cam.y, cam.z, modelView, projection);
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, poseStack, modelView, projection, delta, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, modelView, projection, delta, camera);
        if (!camera.isDetached()) NeoForge.EVENT_BUS.post(new RenderHandEvent());
    }

    /** Posts ViewportEvent.RenderFog; a cancelled event's distances are applied, else the default ones. */
    private void setupFog(Camera camera, FogRenderer.FogMode mode, float renderDistance, float partialTick) {
        FogType fluid = camera.getFluidInCamera();
        // The fluid in the camera reaches the event but not the default distances, while the game
        // draws much closer fog in water, lava or powder snow.
        float start = mode == FogRenderer.FogMode.FOG_SKY ? 0f : renderDistance - Math.min(renderDistance / 10f, 4f);
        ViewportEvent.RenderFog fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(mode, fluid, camera, partialTick,
                start, renderDistance));
        RenderSystem.setShaderFogStart(fog.isCanceled() ? fog.getNearPlaneDistance() : start);
        RenderSystem.setShaderFogEnd(fog.isCanceled() ? fog.getFarPlaneDistance() : renderDistance);
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f modelView, Matrix4f projection,
                       DeltaTracker delta, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, modelView, projection, delta, camera));
    }

    /** Every entity of the level its renderer wants drawn, but the camera's own in first person. */
    private void renderEntities(Camera camera, Frustum frustum, float partialTick, PoseStack poseStack,
                                MultiBufferSource.BufferSource buffers) {
        Vec3 cam = camera.getPosition();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (!entityRenderDispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)
                    && !(entity instanceof Player)) continue;
            if (entity instanceof Player p) {
                RenderPlayerEvent.Pre pre = NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(p));
                if (pre.isCanceled()) continue;
            }
            entityRenderDispatcher.render(entity, entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z,
                    entity.getYRot(), partialTick, poseStack, buffers,
                    LevelRenderer.getLightColor(level, entity.blockPosition()));
        }
    }

    /** The HUD: each vanilla layer (unless a listener cancels it), then RenderGuiEvent.Post. */
    private void renderGui(GuiGraphics graphics) {
        // Only the action-bar message is drawn here; unlike NeoForge, no RenderGuiEvent.Pre or
        // RenderGuiLayerEvent.Post is posted, and a layer that is not cancelled draws nothing of
        // its own.
        for (ResourceLocation layer : VanillaGuiLayers.ALL) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer)).isCanceled()) continue;
            if (layer.equals(VanillaGuiLayers.OVERLAY_MESSAGE) && gui.overlayMessage() != null) {
                graphics.drawCenteredString(font, gui.overlayMessage(), graphics.guiWidth() / 2,
                        graphics.guiHeight() - 68, 0xFFFFFF);
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    // ------------------------------------------------------------------ screens

    /** Closes the open screen (removed) and opens this one, sized to the GUI (init, then ScreenEvent.Init.Post). */
    public void setScreen(Screen newScreen) {
        // Null stays null here; the game opens the title screen when there is no level or the
        // death screen for a dead player, and NeoForge posts ScreenEvent.Closing and the
        // cancellable ScreenEvent.Opening.
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    // ------------------------------------------------------------------ accessors

    public boolean hasSingleplayerServer() { return server != null; }

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public SoundManager getSoundManager() { return soundManager; }

    /** The music of the situation (in a world, the game's own) as the listeners of SelectMusicEvent leave it; null for none. */
    public Music getSituationalMusic() {
        // The game picks this default from the situation, such as the menu, the End, creative
        // mode, water or the biome; here it is always Musics.GAME, even with no world.
        return NeoForge.EVENT_BUS.post(new SelectMusicEvent(Musics.GAME)).getMusic();
    }

    public ToastComponent getToasts() { return toasts; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public BlockColors getBlockColors() { return blockColors; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

}
