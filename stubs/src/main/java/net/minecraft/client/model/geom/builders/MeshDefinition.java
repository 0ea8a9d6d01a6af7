// Stand-in for net.minecraft.client.model.geom.builders.MeshDefinition (Minecraft 1.21.1): a mesh's root bone.
package net.minecraft.client.model.geom.builders;

import java.util.List;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.ZERO);

    public PartDefinition getRoot() {
        return root;
    }
}
