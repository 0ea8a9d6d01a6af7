// Stand-in for net.irisshaders.iris.pipeline.PipelineManager (Iris): the current rendering pipeline,
// an IrisRenderingPipeline while a shader pack is in use (made once), else none.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.api.v0.IrisApi;

public class PipelineManager {
    private IrisRenderingPipeline pipeline;

    public synchronized WorldRenderingPipeline getPipelineNullable() {
        if (!IrisApi.getInstance().isShaderPackInUse()) return null;
        if (pipeline == null) pipeline = new IrisRenderingPipeline();
        return pipeline;
    }
}
