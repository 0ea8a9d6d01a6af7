package dev.dratalio.space;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Une planete = une dimension. Toutes les donnees viennent de
 * {@code dratalio/galaxy.json}. Les champs geometriques sont derives, pas stockes.
 */
public record PlanetDef(String id, String displayName, String type, int system,
                        ResourceKey<Level> dimension, double gravity, boolean atmosphere,
                        double radius, Vec3 spacePos, List<String> hazards, List<String> resources) {

    /** Distance d'entree : rayon de la planete plus 128. */
    public double entryRadius() {
        return radius + 128.0;
    }

    /** Distance de sortie : 1500 au-dela de la distance d'entree. */
    public double exitRadius() {
        return entryRadius() + 1500.0;
    }

    /** Axe avant en orbite : la direction horizontale vers le centre du systeme. */
    public Vec3 forward() {
        Vec3 f = new Vec3(-spacePos.x, 0, -spacePos.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Direction d'espace -> coordonnees de surface (x longitude, z latitude). */
    public double[] surfaceFromDirection(Vec3 dir, double scale) {
        // A near-zero direction is treated as forward, giving (0, 0).
        Vec3 d = dir.lengthSqr() < 1.0e-9 ? forward() : dir.normalize();
        Vec3 f = forward();
        double lon = Math.atan2(-d.x * f.z + d.z * f.x, d.x * f.x + d.z * f.z);
        double lat = Math.asin(Mth.clamp(d.y, -1, 1));
        double k = radius * scale;
        return new double[]{lon * k, -lat * k};
    }

    /** Coordonnees de surface (blocs) -> direction d'espace : reciproque du point precedent. */
    public Vec3 directionFromSurface(double x, double z, double scale) {
        double k = radius * scale;
        double lon = x / k;
        // Wraps longitude into [-pi, pi) so x beyond half a circumference loops around.
        lon -= Math.PI * 2 * Math.floor((lon + Math.PI) / (Math.PI * 2));
        // Clamped to the poles; z past them does not wrap.
        double lat = Mth.clamp(-z / k, -Math.PI / 2, Math.PI / 2);
        Vec3 f = forward();
        double cl = Math.cos(lat);
        double ax = cl * Math.cos(lon);
        double az = cl * Math.sin(lon);
        return new Vec3(ax * f.x - az * f.z, Math.sin(lat), ax * f.z + az * f.x);
    }

    /** Est du repere d'orbite (horizontal). */
    private Vec3 east() {
        Vec3 f = forward();
        return new Vec3(-f.z, 0, f.x);
    }

    /** Zenith d'un ciel incline de l'angle donne, dans le repere d'orbite. */
    public Vec3 zenith(double angle) {
        return forward().scale(Math.cos(angle)).subtract(east().scale(Math.sin(angle)));
    }

    /** Direction dans le ciel tourne (repere ecran, Y=zenith) -> direction monde d'espace. */
    public Vec3 skyToSpace(Vec3 v, double angle) {
        double sa = Math.sin(angle), ca = Math.cos(angle);
        // cf = -s*x + c*y, cr = -c*x - s*y, cy = -z
        double cf = -sa * v.x + ca * v.y;
        double cr = -ca * v.x - sa * v.y;
        double cy = -v.z;
        Vec3 f = forward();
        Vec3 r = east();
        return new Vec3(cf * f.x + cr * r.x, cf * f.y + cr * r.y + cy, cf * f.z + cr * r.z);
    }

    /** Direction monde -> repere-ciel tourne. Reciproque exacte de skyToSpace. */
    public Vec3 spaceToSky(Vec3 v, double angle) {
        double sa = Math.sin(angle), ca = Math.cos(angle);
        Vec3 f = forward();
        Vec3 r = east();
        double cf = v.dot(f), cr = v.dot(r), cy = v.y;
        // x = -s*cf - c*cr, y = c*cf - s*cr, z = -cy
        return new Vec3(-sa * cf - ca * cr, ca * cf - sa * cr, -cy);
    }
}
