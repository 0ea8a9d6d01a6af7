// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft 1.21.1): a named render state, with its texture
// where it has one. The fixed types are single instances, so they compare by identity as in the game.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", null);
    private static final RenderType CUTOUT = new RenderType("cutout", null);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null);
    private static final RenderType GUI = new RenderType("gui", null);
    private static final RenderType LIGHTNING = new RenderType("lightning", null);
    private static final RenderType TEXT_BACKGROUND = new RenderType("text_background", null);

    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType solid() { return SOLID; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public static RenderType gui() { return GUI; }

    public static RenderType lightning() { return LIGHTNING; }

    public static RenderType textBackground() { return TEXT_BACKGROUND; }

    /**
     * Each call makes a new instance, whereas the game caches one per texture; equals and hashCode
     * below compare name and texture, so equal calls still match as map keys.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return new RenderType("armor_cutout_no_cull", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return new RenderType("eyes", texture);
    }

    /** Sets the GL state of this type (nothing here: no device). */
    public void setupRenderState() {}

    public void clearRenderState() {}

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType t && t.name.equals(name) && Objects.equals(t.texture, texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
