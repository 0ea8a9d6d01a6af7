// Stand-in for net.irisshaders.iris.targets.RenderTargets (Iris): a pipeline's render targets. No GL
// here, so the depth copy without translucents is never created (null).
package net.irisshaders.iris.targets;

public class RenderTargets {
    private DepthTexture noTranslucents;

    public DepthTexture getDepthTextureNoTranslucents() {
        return noTranslucents;
    }
}
