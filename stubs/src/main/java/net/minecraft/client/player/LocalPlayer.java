// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.21.1): the client's own player,
// made for one server player (same UUID and entity id). As in the game it is the controlled player:
// each tick it moves by its motion and input (walking, jumping, flying) and reports the move to its
// server player. sync() (run by Minecraft before each client tick) takes from the server player a
// move the server made (a teleport), the motion the server set (hurtMarked), health, effects,
// inventory, abilities and food; its attributes and game mode are the server player's.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    private final ServerPlayer mirrored;
    public Input input = new Input();
    private double sentX;
    private double sentY;
    private double sentZ;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer mirrored) {
        super(level, mirrored.getUUID(), mirrored.getScoreboardName());
        this.minecraft = minecraft;
        this.mirrored = mirrored;
        setId(mirrored.getId());
        sync();
    }

    /** The server player this one belongs to. */
    public ServerPlayer mirrored() {
        return mirrored;
    }

    /** Takes what the server decided since the last tick (its level is switched by Minecraft). */
    public void sync() {
        ServerPlayer p = mirrored;
        if (p.getX() != sentX || p.getY() != sentY || p.getZ() != sentZ) {
            moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            yHeadRot = p.yHeadRot;
            yBodyRot = p.yBodyRot;
            setDeltaMovement(p.getDeltaMovement());
            setOnGround(p.onGround());
            remember();
        }
        if (p.hurtMarked) {
            p.hurtMarked = false;
            setDeltaMovement(p.getDeltaMovement());
        }
        setHealth(p.getHealth());
        hurtTime = p.hurtTime;
        deathTime = p.deathTime;
        setAirSupply(p.getAirSupply());
        setTicksFrozen(p.getTicksFrozen());
        setRemainingFireTicks(p.getRemainingFireTicks());
        getActiveEffectsMap().clear();
        getActiveEffectsMap().putAll(p.getActiveEffectsMap());
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            inventory.setItem(i, p.getInventory().getItem(i).copy());
        }
        inventory.selected = p.getInventory().selected;
        abilities.copyFrom(p.getAbilities());
        foodData = p.getFoodData();
    }

    private void remember() {
        sentX = getX();
        sentY = getY();
        sentZ = getZ();
    }

    /**
     * Input pushes along the look (walking speed on the ground, less in the air, the flying speed
     * in flight, where jump and sneak go up and down); jumping from the ground; then the move, told
     * to the server player. A player riding something follows its server player instead.
     */
    @Override
    public void aiStep() {
        setShiftKeyDown(input.shiftKeyDown);
        mirrored.setShiftKeyDown(input.shiftKeyDown);
        if (mirrored.isPassenger()) {
            return;
        }
        float speed = abilities.flying ? abilities.getFlyingSpeed()
                : onGround() ? (float) getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.02F;
        double yaw = getYRot() * (Math.PI / 180.0);
        double dx = (input.leftImpulse * Math.cos(yaw) - input.forwardImpulse * Math.sin(yaw)) * speed;
        double dz = (input.forwardImpulse * Math.cos(yaw) + input.leftImpulse * Math.sin(yaw)) * speed;
        Vec3 motion = getDeltaMovement().add(dx, 0, dz);
        if (abilities.flying) {
            int up = (input.jumping ? 1 : 0) - (input.shiftKeyDown ? 1 : 0);
            motion = motion.add(0, up * abilities.getFlyingSpeed() * 3.0, 0);
            moveBy(motion);
            setDeltaMovement(motion.x * 0.91, motion.y * 0.6, motion.z * 0.91);
            fallDistance = 0;
        } else {
            if (input.jumping && onGround()) {
                // Always 0.42; the game's jump also depends on Jump Boost, the block below and
                // sprinting.
                motion = new Vec3(motion.x, 0.42, motion.z);
            }
            setDeltaMovement(motion);
            travel(Vec3.ZERO);
        }
        mirrored.moveFromClient(getX(), getY(), getZ(), getYRot(), getXRot(), getDeltaMovement(), onGround());
        remember();
    }

    /** The server player's (the player's own while the super constructor runs). */
    @Override
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return mirrored == null ? super.getAttribute(attribute) : mirrored.getAttribute(attribute);
    }

    @Override
    public double getAttributeValue(Holder<Attribute> attribute) {
        return mirrored == null ? super.getAttributeValue(attribute) : mirrored.getAttributeValue(attribute);
    }

    @Override
    public boolean isCreative() {
        return mirrored.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return mirrored.isSpectator();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }
}
