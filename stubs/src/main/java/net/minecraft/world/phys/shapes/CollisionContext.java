// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft 1.21.1): who asks for a
// shape. Nothing here depends on the asker.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }
}
