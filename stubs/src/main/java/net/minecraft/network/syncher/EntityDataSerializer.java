// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (Minecraft 1.21.1): the kind of a
// synced entity value; here it only copies a value (values are shared, not sent).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }
}
