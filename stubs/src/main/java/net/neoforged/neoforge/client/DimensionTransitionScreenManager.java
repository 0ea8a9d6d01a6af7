// Stand-in for net.neoforged.neoforge.client.DimensionTransitionScreenManager (NeoForge 21.1): the screen factory for
// entering each dimension (the plain ReceivingLevelScreen when none is registered).
package net.neoforged.neoforge.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionTransitionScreenManager {
    private static final Map<ResourceKey<Level>, ReceivingLevelScreenFactory> INCOMING = new HashMap<>();

    public static void registerIncoming(ResourceKey<Level> dimension, ReceivingLevelScreenFactory factory) {
        INCOMING.put(dimension, factory);
    }

    public static ReceivingLevelScreenFactory getScreen(ResourceKey<Level> to) {
        return INCOMING.getOrDefault(to, ReceivingLevelScreen::new);
    }

    @FunctionalInterface
    public interface ReceivingLevelScreenFactory {
        ReceivingLevelScreen create(BooleanSupplier levelReceived, ReceivingLevelScreen.Reason reason);
    }
}
