// Stand-in for net.irisshaders.iris.api.v0.IrisApi (Iris API): the shader-pack state. Here a pack is
// in use when the run sets the system property dratalio.iris.pack=true; there is never a shadow pass
// in progress (nothing renders) and the pack sets no sun path rotation.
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

        public boolean isRenderingShadowPass() { return false; }

        public float getSunPathRotation() { return 0.0F; }
    }
}
