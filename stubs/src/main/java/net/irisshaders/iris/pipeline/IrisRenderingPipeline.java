// Stand-in for net.irisshaders.iris.pipeline.IrisRenderingPipeline (Iris): a shader pack's pipeline,
// holding its render targets in a private field (the mod reads it by reflection).
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
    private final RenderTargets renderTargets = new RenderTargets();
}
