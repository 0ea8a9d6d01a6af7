// Stand-in for net.minecraft.world.level.ServerLevelAccessor (Minecraft 1.21.1): a level access on the
// server, which can name its ServerLevel.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
