// Stand-in for net.minecraft.client.OptionInstance (Minecraft 1.21.1): one option value.
package net.minecraft.client;

/**
 * No set() here, unlike Minecraft's, so the value never changes.
 */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }
}
