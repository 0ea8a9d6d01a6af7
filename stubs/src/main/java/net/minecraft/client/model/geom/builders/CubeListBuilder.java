// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder (Minecraft 1.21.1): collects a part's boxes.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    /** Texture offsets only matter for drawing, which the stand-in doesn't do. */
    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    /** Mirrored texturing only matters for drawing, which the stand-in doesn't do. */
    public CubeListBuilder mirror() {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation deformation) {
        cubes.add(new ModelPart.Cube(x - deformation.growX, y - deformation.growY, z - deformation.growZ,
                x + w + deformation.growX, y + h + deformation.growY, z + d + deformation.growZ));
        return this;
    }
}
