// Stand-in for com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam (Distant Horizons API): the matrices of the frame DH is about to render.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

public class DhApiRenderParam {
    public final DhApiMat4f dhProjectionMatrix;

    public DhApiRenderParam(DhApiMat4f dhProjectionMatrix) {
        this.dhProjectionMatrix = dhProjectionMatrix;
    }
}
