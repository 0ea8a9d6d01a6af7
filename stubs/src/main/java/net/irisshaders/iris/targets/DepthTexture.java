// Stand-in for net.irisshaders.iris.targets.DepthTexture (Iris): a GL depth texture, by id.
package net.irisshaders.iris.targets;

public class DepthTexture {
    private final int textureId;

    public DepthTexture(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return textureId;
    }
}
