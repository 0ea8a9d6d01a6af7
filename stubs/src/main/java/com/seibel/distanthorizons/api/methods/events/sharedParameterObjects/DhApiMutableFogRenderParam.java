// Stand-in for com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam (Distant Horizons API): fog values a handler may change.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiMutableFogRenderParam extends DhApiFogRenderParam {
    public DhApiMutableFogRenderParam(DhApiFogRenderParam from) {
        super(from.getFarFogMinThickness(), from.getFarFogMaxThickness(), from.getHeightFogMinThickness(),
                from.getHeightFogMaxThickness());
    }

    public void setFarFogMinThickness(float value) { farFogMinThickness = value; }

    public void setFarFogMaxThickness(float value) { farFogMaxThickness = value; }

    public void setHeightFogMinThickness(float value) { heightFogMinThickness = value; }

    public void setHeightFogMaxThickness(float value) { heightFogMaxThickness = value; }
}
