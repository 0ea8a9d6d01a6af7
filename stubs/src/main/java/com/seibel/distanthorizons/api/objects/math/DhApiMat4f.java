// Stand-in for com.seibel.distanthorizons.api.objects.math.DhApiMat4f (Distant Horizons API): a 4x4 float matrix, fields m<row><column>.
package com.seibel.distanthorizons.api.objects.math;

public class DhApiMat4f {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    /** From 16 values in row order (m00, m01, ... m33). */
    public DhApiMat4f(float[] values) {
        m00 = values[0]; m01 = values[1]; m02 = values[2]; m03 = values[3];
        m10 = values[4]; m11 = values[5]; m12 = values[6]; m13 = values[7];
        m20 = values[8]; m21 = values[9]; m22 = values[10]; m23 = values[11];
        m30 = values[12]; m31 = values[13]; m32 = values[14]; m33 = values[15];
    }
}
