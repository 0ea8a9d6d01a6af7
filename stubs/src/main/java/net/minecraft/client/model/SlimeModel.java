// Stand-in for net.minecraft.client.model.SlimeModel (Minecraft 1.21.1): the slime's cube model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.Entity;

public class SlimeModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;

    public SlimeModel(ModelPart root) {
        this.root = root;
    }

    /** The inner body: a 6-pixel cube. */
    public static LayerDefinition createInnerBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Only the cube is built, while the game's inner slime layer also has eye and mouth parts.
        mesh.getRoot().addOrReplaceChild("cube", CubeListBuilder.create().texOffs(0, 16).addBox(-3f, 17f, -3f, 6f, 6f, 6f),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {}

    @Override
    public ModelPart root() {
        return root;
    }
}
