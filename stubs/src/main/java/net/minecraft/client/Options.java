// Stand-in for net.minecraft.client.Options (Minecraft 1.21.1): the client options: the vanilla key bindings (default
// keys) plus those registered through RegisterKeyMappingsEvent, camera type, field of view, hidden HUD.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyUse = new KeyMapping("key.use",
            com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack",
            com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping[] keyMappings;
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        // Only nine vanilla keys are listed, where the game also has inventory, chat, drop, hotbar
        // and more.
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
                keyShift, keySprint));
        all.addAll(RegisterKeyMappingsEvent.registered());
        this.keyMappings = all.toArray(new KeyMapping[0]);
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Fixed here; the game returns the render-distance option, capped by the server's.
     */
    public int getEffectiveRenderDistance() {
        return 12;
    }
}
