// Stand-in for com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiFogRenderParam (Distant Horizons API): the thickness of DH's far and height fog.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiFogRenderParam {
    protected float farFogMinThickness;
    protected float farFogMaxThickness;
    protected float heightFogMinThickness;
    protected float heightFogMaxThickness;

    public DhApiFogRenderParam(float farFogMinThickness, float farFogMaxThickness, float heightFogMinThickness,
                               float heightFogMaxThickness) {
        this.farFogMinThickness = farFogMinThickness;
        this.farFogMaxThickness = farFogMaxThickness;
        this.heightFogMinThickness = heightFogMinThickness;
        this.heightFogMaxThickness = heightFogMaxThickness;
    }

    public float getFarFogMinThickness() { return farFogMinThickness; }

    public float getFarFogMaxThickness() { return farFogMaxThickness; }

    public float getHeightFogMinThickness() { return heightFogMinThickness; }

    public float getHeightFogMaxThickness() { return heightFogMaxThickness; }
}
