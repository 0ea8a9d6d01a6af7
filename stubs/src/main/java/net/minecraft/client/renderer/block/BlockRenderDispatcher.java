// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (Minecraft 1.21.1): block models and block
// drawing. The stand-in loads no model files, so every block's model has no quads; drawing does nothing.
package net.minecraft.client.renderer.block;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private static final BakedModel NO_QUADS = (state, side, random) -> List.of();

    public BakedModel getBlockModel(BlockState state) {
        return NO_QUADS;
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                  int packedOverlay, ModelData modelData, RenderType renderType) {}
}
