// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.21.1): the client's own player.
// Here it mirrors the server player it was made for: sync() (run by Minecraft each client tick)
// copies that player's position, rotation, motion, health, effects, inventory, abilities and food;
// its game mode is the server player's. Its own messages go to the client's chat or action bar.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    private final ServerPlayer mirrored;
    public Input input = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer mirrored) {
        super(level, mirrored.getUUID(), mirrored.getScoreboardName());
        this.minecraft = minecraft;
        this.mirrored = mirrored;
        sync();
        setOldPosAndRot();
    }

    /** The server player this one mirrors. */
    public ServerPlayer mirrored() {
        return mirrored;
    }

    /** Copies the mirrored player's state (its level is switched by Minecraft). */
    public void sync() {
        ServerPlayer p = mirrored;
        setPos(p.getX(), p.getY(), p.getZ());
        setYRot(p.getYRot());
        setXRot(p.getXRot());
        yHeadRot = p.yHeadRot;
        yBodyRot = p.yBodyRot;
        setDeltaMovement(p.getDeltaMovement());
        setOnGround(p.onGround());
        fallDistance = p.fallDistance;
        setShiftKeyDown(p.isShiftKeyDown());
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
