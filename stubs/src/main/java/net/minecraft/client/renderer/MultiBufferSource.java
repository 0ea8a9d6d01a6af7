// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft 1.21.1): gives a vertex buffer per render
// type. BufferSource keeps one BufferBuilder per type until endBatch; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new HashMap<>();

        public BufferSource() {}

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return builders.computeIfAbsent(renderType,
                    t -> new BufferBuilder(null, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR));
        }

        public void endBatch() {
            builders.clear();
        }

        public void endBatch(RenderType renderType) {
            builders.remove(renderType);
        }
    }
}
