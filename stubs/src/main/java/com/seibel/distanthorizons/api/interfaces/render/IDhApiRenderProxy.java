// Stand-in for com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy (Distant Horizons API): DH's renderer state.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiRenderProxy {
    DhApiResult<Integer> getDhDepthTextureGlId();

    EDhApiDepthRange getDepthRange();
}
