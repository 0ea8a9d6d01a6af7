package dev.dratalio.space;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Les lunes de la galaxie : leurs parametres (lus dans le look de chaque planete) et le calcul de
 * leur position.
 */
public final class Moons {
    public record Moon(float radius, float orbit, float period, float phase, float incl) {}

    /**
     * Built lazily under the class lock in of(); null until first call.
     */
    private static Map<String, List<Moon>> moons;

    private Moons() {}

    /** Les lunes d'une planete, par id (liste vide si aucune) ; lu une fois au premier usage. */
    public static synchronized List<Moon> of(String planetId) {
        if (moons == null) {
            Map<String, List<Moon>> out = new HashMap<>();
            for (PlanetDef p : Planets.PLANETS) {
                JsonObject j = Planets.lookJson(p.id());
                if (j == null || !j.has("moons") || !j.get("moons").isJsonArray()) {
                    continue;
                }
                List<Moon> list = new ArrayList<>();
                for (JsonElement e : j.getAsJsonArray("moons")) {
                    JsonObject m = e.getAsJsonObject();
                    list.add(new Moon(Galaxy.number(m, "radius", 100f), Galaxy.number(m, "orbit", 4000f),
                        Galaxy.number(m, "period", 40000f), Galaxy.number(m, "phase", 0f),
                        Galaxy.number(m, "incl", 0f)));
                }
                if (!list.isEmpty()) {
                    out.put(p.id(), List.copyOf(list));
                }
            }
            moons = out;
        }
        return moons.getOrDefault(planetId, List.of());
    }

    /** Temps des lunes : le temps de jeu ramene dans une periode de 4 000 000 ticks. */
    public static float time(long gameTime) {
        return (gameTime % 4_000_000L);
    }

    /** Position d'une lune autour de sa planete (meme repere que la galaxie, sans rotation propre). */
    public static Vec3 position(PlanetDef p, Moon m, float time) {
        double a = m.phase() + Math.PI * 2 * time / m.period();
        double x = Math.cos(a) * m.orbit();
        double s = Math.sin(a) * m.orbit();
        return p.spacePos().add(x, s * Math.sin(m.incl()), s * Math.cos(m.incl()));
    }
}
