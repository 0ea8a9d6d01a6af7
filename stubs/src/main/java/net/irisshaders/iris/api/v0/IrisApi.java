// Stand-in for net.irisshaders.iris.api.v0.IrisApi (Iris API): the shader-pack state, as the run sets it in
// system properties: a pack is in use with dratalio.iris.pack=true, its shadow pass is in progress with
// dratalio.iris.shadow=true, and its sun path rotation is dratalio.iris.sun (degrees, 0 by default).
package net.irisshaders.iris.api.v0;

public interface IrisApi {
    static IrisApi getInstance() {
        return Instance.INSTANCE;
    }

    boolean isShaderPackInUse();

    boolean isRenderingShadowPass();

    float getSunPathRotation();

    final class Instance implements IrisApi {
        static final Instance INSTANCE = new Instance();

        private Instance() {}

        public boolean isShaderPackInUse() { return Boolean.getBoolean("dratalio.iris.pack"); }

        public boolean isRenderingShadowPass() { return Boolean.getBoolean("dratalio.iris.shadow"); }

        public float getSunPathRotation() { return Float.parseFloat(System.getProperty("dratalio.iris.sun", "0")); }
    }
}
