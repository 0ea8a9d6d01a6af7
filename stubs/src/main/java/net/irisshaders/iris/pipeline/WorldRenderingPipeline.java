// Stand-in for net.irisshaders.iris.pipeline.WorldRenderingPipeline (Iris): a world rendering pipeline.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
