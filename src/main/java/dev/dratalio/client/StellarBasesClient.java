package dev.dratalio.client;

import dev.dratalio.space.StarSystemDef;
import dev.dratalio.space.StellarBases;

import java.util.List;

/**
 * Cache cote client des bases connues du joueur (la liste lui arrive du serveur).
 */
public final class StellarBasesClient {

    /** L'affectation remplace la liste, jamais ne la modifie. */
    private static volatile List<StellarBases.Base> bases = List.of();

    private StellarBasesClient() {}

    /** Recoit la liste du serveur (copie). */
    public static void set(List<StellarBases.Base> list) {
        // The copy detaches the cache from the caller's list; readers see either the old or the
        // new list whole.
        bases = List.copyOf(list);
    }

    /** Les bases situees dans {@code sys}. */
    public static List<StellarBases.Base> inSystem(StarSystemDef sys) {
        if (sys == null) return List.of();

        String dim = sys.spaceDimension().location().toString();

        // Bases are matched by the dimension id string of the system's space dimension.
        return bases.stream().filter((b) -> b.dim().equals(dim)).toList();
    }

    /** Identifiant d'une base, d'apres sa position. */
    public static String id(StellarBases.Base b) {
        // The "base:" prefix is what isBase tests, so both must stay in sync.
        return "base:" + b.pos().getX() + "," + b.pos().getY() + "," + b.pos().getZ();
    }

    public static boolean isBase(String choice) {
        return choice != null && choice.startsWith("base:");
    }
}
