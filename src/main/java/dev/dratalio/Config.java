package dev.dratalio;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Reglages communs du mod.
 */
public final class Config {

    /**
     * Separate builder from ClientConfig, so these values form their own spec.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /** Altitude (Y) a laquelle on quitte une planete pour entrer dans l'espace (decollage). */
    public static final ModConfigSpec.DoubleValue LAUNCH_ALTITUDE;

    /** Vitesse de vol du joueur dans l'espace, en combinaison (reduite : pour aller loin, on
     *  prend un vaisseau). */
    public static final ModConfigSpec.DoubleValue SPACE_FLIGHT_SPEED;

    /** Vitesse de vol dans l'espace avec le module propulseur sur les bottes. */
    public static final ModConfigSpec.DoubleValue THRUSTER_FLIGHT_SPEED;

    /** Active le fondu colore a l'approche d'une planete et a l'arrivee (depuis l'espace). */
    public static final ModConfigSpec.BooleanValue ATMOSPHERE_FADE;

    /** Taille du monde d'une planete par rapport a la sphere vue de l'espace. */
    public static final ModConfigSpec.DoubleValue SURFACE_SCALE;

    /** Dangers des planetes pour les joueurs en survie. */
    public static final ModConfigSpec.BooleanValue HAZARDS;

    /** Codex stellaire donne a la premiere connexion. */
    public static final ModConfigSpec.BooleanValue CODEX_ON_FIRST_JOIN;

    /** Distant Horizons : generateur de LOD de l'espace (true) ou generateur de DH (false). */
    public static final ModConfigSpec.BooleanValue DH_LOD_GENERATOR;

    /** Nombre maximal de blocs d'un vaisseau (au-dela, le saut est refuse). */
    public static final ModConfigSpec.IntValue SHIP_MAX_BLOCKS;

    /** Taille maximale d'un vaisseau, en blocs, dans chaque direction. */
    public static final ModConfigSpec.IntValue SHIP_MAX_SIZE;

    /** Blocs ajoutes a la longueur et a la largeur des vaisseaux (terminal de saut). */
    public static final ModConfigSpec.IntValue SHIP_EXTRA_SIZE;

    /** Blocs ajoutes a la longueur et a la largeur des navettes (10 x 5 de base). */
    public static final ModConfigSpec.IntValue SHUTTLE_EXTRA_SIZE;

    /** Blocs au plus d'une station (blocs relies a sa balise). */
    public static final ModConfigSpec.IntValue STATION_MAX_BLOCKS;

    /** Vitesse maximale d'un vaisseau en vol de croisiere, en blocs/s. */
    public static final ModConfigSpec.DoubleValue CRUISE_MAX_SPEED;

    /** Vitesse maximale d'un vaisseau en vol atmospherique (au-dessus d'une planete). */
    public static final ModConfigSpec.DoubleValue ATMO_MAX_SPEED;

    /** Apres une entree atmospherique, le vaisseau passe en vol atmospherique (choix du
     *  point d'atterrissage) au lieu de se poser tout seul. */
    public static final ModConfigSpec.BooleanValue ATMO_ON_ENTRY;

    /** La gravite artificielle des vaisseaux s'estompe sur quelques blocs autour de la coque
     *  (false = coupure nette). */
    public static final ModConfigSpec.BooleanValue GRAVITY_FADE;

    /**
     * Built at the end of the static block; these are the shared settings, not client ones.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Holder of static values only; never instantiated.
     */
    private Config() {}

    static {
        // Between 64 and 4000; the default of 1000 is the Y at which you leave a planet.
        LAUNCH_ALTITUDE = B.comment("Altitude (Y) au-dessus de laquelle on quitte une planete pour l'espace.")
            .defineInRange("launchAltitude", 1000.0D, 64.0D, 4000.0D);
        // The key is "suitFlightSpeed": files that still hold "spaceFlightSpeed" are not read for
        // this value. For scale, 0.05 is normal creative flight.
        SPACE_FLIGHT_SPEED = B.comment("Vitesse de vol du joueur dans l'espace, en combinaison (0.05 = vol creatif normal).",
                "Reduite apres les tests de la 14C (0.5 avant) : pour aller loin, on prend un vaisseau.",
                "Nouveau nom de reglage : l'ancien 'spaceFlightSpeed' des fichiers existants est ignore.")
            .defineInRange("suitFlightSpeed", 0.08D, 0.02D, 5.0D);
        // Worked figure from the comment: 0.25 gives about 55 blocks/s, or 110 when sprinting.
        THRUSTER_FLIGHT_SPEED = B.comment("Vitesse de vol dans l'espace avec le module propulseur sur les bottes (0.25 : environ 55 blocs/s,",
                "110 en sprint ; un vaisseau va jusqu'a 2500 blocs/s).")
            .defineInRange("thrusterFlightSpeed", 0.25D, 0.02D, 1.0D);
        ATMOSPHERE_FADE = B.comment("Fondu colore a l'approche d'une planete et a l'arrivee (desactive pour deboguer le rendu).")
            .define("atmosphereFade", true);
        // Example: at 1.0 the way round a planet is 2*pi*radius blocks, about 5650 for Terra; at
        // 2.0 the same planet's world is twice as large.
        SURFACE_SCALE = B.comment("Taille du monde d'une planete par rapport a la sphere vue de l'espace (blocs de surface par bloc",
                "de rayon). 1.0 = le tour de la planete mesure 2*pi*rayon blocs (Terra : ~5 650 blocs).",
                "L'endroit ou l'on entre dans l'atmosphere donne le point d'arrivee, et inversement au decollage.")
            .defineInRange("surfaceScale", 1.0D, 0.1D, 16.0D);
        HAZARDS = B.comment("Phase 9 : dangers des planetes (vide, chaleur, froid, atmosphere toxique, gravite forte) pour les",
                "joueurs en survie. La combinaison spatiale et ses modules en protegent. false = aucun danger.")
            .define("hazards", true);
        CODEX_ON_FIRST_JOIN = B.comment("Phase 10 : donne le codex stellaire (guide en jeu) a la premiere connexion de chaque joueur.",
                "Il se fabrique aussi avec un livre et une boussole, et s'ouvre avec la touche J.")
            .define("codexOnFirstJoin", true);
        // Only read when a world loads; changing it later needs the world's DistantHorizons.sqlite
        // files removed so the LOD are generated again.
        DH_LOD_GENERATOR = B.comment("Distant Horizons (phase 8) : les LOD de l'espace et des geantes gazeuses (iles flottantes) sont",
                "generes par Dratalio a partir de la vraie densite du monde. false = generateur de DH (qui remplit",
                "le dessous de chaque asteroide ou ile : piliers jusqu'au bas du monde). Pris en compte au chargement",
                "d'un monde ; supprimer les fichiers DistantHorizons.sqlite du monde pour regenerer les LOD.")
            .define("dhLodGenerator", true);
        // Each 2048 blocks cost one more jump cell, so the default of 4096 costs two and the
        // maximum of 32768 costs sixteen.
        SHIP_MAX_BLOCKS = B.comment("Phase 14B : nombre maximal de blocs d'un vaisseau (la structure reliee au terminal de saut).",
                "Au-dela, le saut est refuse. Chaque tranche de 2048 blocs coute une cellule de saut de plus.")
            .defineInRange("shipMaxBlocks", 4096, 1, 32768);
        // Limit of 4 to 192 applied along each axis separately.
        SHIP_MAX_SIZE = B.comment("Phase 14B : taille maximale d'un vaisseau, en blocs, dans chaque direction.")
            .defineInRange("shipMaxSize", 64, 4, 192);
        // Added to length and width only; the number of blocks allowed grows with the surface.
        SHIP_EXTRA_SIZE = B.comment("Vingt-et-unieme session : blocs ajoutes a la longueur et a la largeur des vaisseaux (terminal de saut),",
                "pas a la hauteur ; le nombre de blocs permis grandit avec la surface. Reglable en solo dans",
                "« Parametres Dratalio » (menu Echap).")
            .defineInRange("shipExtraSize", 0, 0, 50);
        // Base size is 10 x 5; at the maximum of 20 that becomes 30 x 25.
        SHUTTLE_EXTRA_SIZE = B.comment("Vingt-et-unieme session : blocs ajoutes a la longueur et a la largeur des navettes (10 x 5 de base),",
                "pas a la hauteur. Reglable en solo dans « Parametres Dratalio ».")
            .defineInRange("shuttleExtraSize", 0, 0, 20);
        // Same limit used both to find the beacon and to draw the station in cruise; blocks past
        // it are left out of the drawing.
        STATION_MAX_BLOCKS = B.comment("Vingt-deuxieme session : blocs au plus d'une station (base stellaire : blocs relies a sa balise), pour",
                "le filtreur (recherche de la balise) et pour la station vue en croisiere (au-dela, le reste n'est pas",
                "dessine). Reglable en solo dans « Parametres Dratalio ».")
            .defineInRange("stationMaxBlocks", 100000, 5000, 500000);
        // Near a planet or the star, speed is also limited to half the distance to its surface per
        // second, so this maximum only applies far from everything.
        CRUISE_MAX_SPEED = B.comment("Phase 14C : vitesse maximale d'un vaisseau en vol de croisiere, en blocs par seconde (manette des gaz",
                "a fond, loin de tout). Pres d'une planete ou de l'etoile, la vitesse est limitee a la moitie de la",
                "distance a leur surface par seconde.")
            .defineInRange("cruiseMaxSpeed", 2500.0D, 50.0D, 20000.0D);
        // Kept low, 120 at most, because the terrain under the ship has to load; going faster
        // makes the ship wait.
        ATMO_MAX_SPEED = B.comment("Phase 15B : vitesse maximale d'un vaisseau en vol atmospherique (au-dessus d'une planete), en blocs",
                "par seconde. Le terrain doit etre charge sous le vaisseau : une vitesse trop grande le fait attendre.")
            .defineInRange("atmoMaxSpeed", 40.0D, 5.0D, 120.0D);
        // The key is "atmoFlightOnEntry", not the field name.
        ATMO_ON_ENTRY = B.comment("Phase 15B : apres l'entree atmospherique, le vaisseau passe en vol atmospherique au-dessus de la",
                "planete (on choisit ou se poser). Faux : il se pose directement, comme en phase 14C.")
            .define("atmoFlightOnEntry", true);
        // Besides its gameplay use, it also helps find the cause of the black screen in cruise.
        GRAVITY_FADE = B.comment("Phase 15B : la gravite du vaisseau s'estompe sur quelques blocs autour de la coque. Faux : coupure",
                "nette a la coque (comme en 15A). Sert aussi au diagnostic de l'ecran noir en croisiere.")
            .define("gravityFade", true);
        // Closes the spec; no push is used, so every key sits at the top level.
        SPEC = B.build();
    }
}
