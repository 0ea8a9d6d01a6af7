/*
 * Once per second, enlarges the world border of every star system's space dimension to SIZE,
 * centred on 0,0. Borders already within one block of SIZE are left untouched. A LinkageError
 * turns off the shared available flag, which stops all later attempts.
 */
package dev.dratalio.space;

import dev.dratalio.Dratalio;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Agrandit la bordure du monde des dimensions spatiales. */
@EventBusSubscriber(modid = "dratalio")
public final class SpaceBorder {

	/** Taille de bordure appliquee aux dimensions spatiales. */
	public static final double SIZE = 5.9999968E07;

	private SpaceBorder() {}

	/**
	 * Shared by all calls. After the first LinkageError it stays false, and widen does nothing
	 * from then on.
	 */
	private static boolean available = true;

	/** Elargit une bordure (centre 0,0). Desactive si la bordure n'est pas modifiable. */
	public static void widen(WorldBorder border) {
		if (!available) return;
		try {
			// The one-block tolerance stops a border that is already widened from being reset
			// every second.
			if (border.getSize() >= SIZE - 1) return;
			border.setCenter(0, 0);
			border.setSize(SIZE);
		} catch (LinkageError e) {
			available = false;
			Dratalio.LOGGER.warn("Dratalio : bordure du monde non modifiable, laissee telle quelle dans l'espace", e);
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Runs only on ticks 11, 31, 51 and so on.
		if (server.getTickCount() % 20 != 11) return;
		for (StarSystemDef sys : Planets.SYSTEMS) {
			ServerLevel level = server.getLevel(sys.spaceDimension());
			// A space dimension that is not loaded returns null and is skipped.
			if (level != null) widen(level.getWorldBorder());
		}
	}
}
