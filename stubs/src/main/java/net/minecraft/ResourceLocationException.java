// Stand-in for net.minecraft.ResourceLocationException (Minecraft 1.21.1): a malformed resource id.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
