// Stand-in for net.minecraft.world.level.levelgen.RandomState (Minecraft 1.21.1): a level's seeded terrain
// state; here it holds the router whose final density reads the level's blocks.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final NoiseRouter router;

    public RandomState(NoiseRouter router) {
        this.router = router;
    }

    public NoiseRouter router() {
        return router;
    }
}
