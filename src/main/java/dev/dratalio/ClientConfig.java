package dev.dratalio;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Reglages CLIENT du mod (ciel, HUD, musique, diagnostic).
 */
public final class ClientConfig {

    /** Reglage de l'eclairage (defaut ORIGINAL = rendu d'origine). */
    public enum Lighting { ORIGINAL, REALISTIC }

    /**
     * Style of the mod screens; the default built below is DETAILED, and CLASSIC keeps the older
     * look.
     */
    public enum UiStyle { DETAILED, CLASSIC }

    /**
     * One builder for the whole client spec; every push below must be matched by a pop before SPEC
     * is built, or the later groups nest inside the earlier one.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    // ---- Ciel de l'espace ----
    /** Quantite d'etoiles du fond de ciel. */
    public static final ModConfigSpec.DoubleValue STAR_DENSITY;
    /** Luminosite de la bande galactique. */
    public static final ModConfigSpec.DoubleValue GALAXY_INTENSITY;
    /** Luminosite de la nebuleuse du systeme courant. */
    public static final ModConfigSpec.DoubleValue NEBULA_INTENSITY;
    /** Eblouissement de l'etoile : halo, aigrettes, reflets d'objectif (0 = aucun, 1 = defaut). */
    public static final ModConfigSpec.DoubleValue FLARE_INTENSITY;
    /** Poussiere cosmique flottant dans l'espace (0 = desactivee, 1 = defaut, 2 = dense). */
    public static final ModConfigSpec.DoubleValue DUST_DENSITY;
    /** Une comete sur une vraie orbite autour de l'etoile, dans chaque systeme. */
    public static final ModConfigSpec.BooleanValue COMETS;
    /** Quelques etoiles du fond de ciel qui changent lentement d'eclat. */
    public static final ModConfigSpec.BooleanValue VARIABLE_STARS;
    /** Etoiles filantes la nuit sur les planetes a atmosphere, et les nuits d'essaim. */
    public static final ModConfigSpec.BooleanValue SHOOTING_STARS;
    /** Translumiere : variante « courant » de l'autre espace (false = sombre et
     *  etire, true = nappe de lumiere en plus). Relu a chaque image. */
    public static final ModConfigSpec.BooleanValue BEYOND_CURRENT;
    /** BETA : compatibilite de l'espace du mod avec Iris et Distant Horizons. */
    public static final ModConfigSpec.BooleanValue SHADER_COMPAT;
    /** L'astre (dans le ciel, sa vague noire, le message du reveil, La Fin te
     *  Fuit, l'explosion). Desactive = l'astre n'existe plus pour ce joueur. */
    public static final ModConfigSpec.BooleanValue ASTRE_VISUALS;
    /** Style des ecrans du mod (DETAILED : double filet ambre, listes en
     *  renfoncement ; CLASSIC : le style d'avant). */
    public static final ModConfigSpec.EnumValue<UiStyle> UI_STYLE;
    /** Eclairage des planetes et des atmospheres (ORIGINAL = rendu d'origine,
     *  REALISTIC = ton sobre). Reglable au menu Echap. */
    public static final ModConfigSpec.EnumValue<Lighting> LIGHTING;

    // ---- Ciel des planetes ----
    /** Etoile, planetes, lunes et etoiles depuis la surface. */
    public static final ModConfigSpec.BooleanValue PLANET_SKY;
    /** Nuages vanilla sur les planetes autres que Terra (desactives par defaut). */
    public static final ModConfigSpec.BooleanValue ALIEN_CLOUDS;
    /** Distant Horizons : pas de brouillard sur les LOD dans l'espace et sur les planetes sans
     *  atmosphere ; le brouillard s'efface en montant vers l'espace. */
    public static final ModConfigSpec.BooleanValue DH_FOG;

    // ---- Reperes du HUD de vol ----
    /** "near" = les proches, "all" = toutes, "none" = aucune, ou l'id d'une planete seule
     *  (choisi au terminal du vaisseau). */
    public static final ModConfigSpec.ConfigValue<String> PLANET_MARKERS;
    /** Distance (blocs, jusqu'a l'atmosphere) sous laquelle une planete se montre en mode "near". */
    public static final ModConfigSpec.DoubleValue PLANET_MARKER_DISTANCE;
    /** Cinematique de reveil (a chaque reapparition). */
    public static final ModConfigSpec.BooleanValue WAKE_UP;
    /** Volume de la musique du mod, de 0 (coupee : les musiques vanilla
     *  reviennent) a 1 (volume prevu). Le juke-box stellaire suit le curseur « Juke-box » des
     *  reglages Minecraft. Reglable en jeu dans « Parametres Dratalio » (menu Echap). */
    public static final ModConfigSpec.DoubleValue MOD_MUSIC_VOLUME;

    // ---- Diagnostic de l'ecran noir a bord ----
    // Ces booleens relus a chaque image permettent de couper un rendu a la fois pour trouver
    // celui qui provoque l'ecran noir. A RETIRER une fois la cause trouvee.
    public static final ModConfigSpec.BooleanValue SHIP_MODELS;
    /**
     * These diagnostic switches default to true, so the normal render is unchanged until one is
     * turned off by hand.
     */
    public static final ModConfigSpec.BooleanValue SHIP_EFFECTS;
    public static final ModConfigSpec.BooleanValue SPACE_SKY;
    public static final ModConfigSpec.BooleanValue SPACE_BODIES;
    public static final ModConfigSpec.BooleanValue SPACE_DUST;
    /** Panneau de diagnostic de l'ecran noir : etat de la camera, du vaisseau, du brouillard et du
     *  rendu. A activer pendant le test. */
    public static final ModConfigSpec.BooleanValue OVERLAY;
    /** Transition douce de l'orientation de la vue en montant a bord et en sortant. Reglage de
     *  confort, relu a chaque image. */
    public static final ModConfigSpec.BooleanValue VIEW_TRANSITION;
    /** Les changements de monde montrent les animations (entree atmospherique,
     *  montee vers l'orbite, saut) au lieu de l'ecran de chargement du terrain. false = l'ecran
     *  d'attente vanilla. */
    public static final ModConfigSpec.BooleanValue LEVEL_TRANSITIONS;

    /**
     * Built once in the static block from the builder; it holds every value defined there and is
     * what gets registered as the CLIENT config.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Holder of static values only; never instantiated.
     */
    private ClientConfig() {}

    static {
        // Every value defined between this push and the matching pop lands under the "sky" section
        // of the file, so the keys read sky.starDensity and so on.
        B.comment("Ciel de l'espace (Phase 5 : allege). Valeurs relues a chaque image : modifiables en jeu.")
         .push("sky");
        // Range 0 to 2 with 1 as the default, so the default sits in the middle and the star count
        // can be halved or doubled.
        STAR_DENSITY = B.comment("Quantite d'etoiles du fond de ciel (0 = aucune, 1 = defaut, 2 = ciel tres charge).")
            .defineInRange("starDensity", 1.0, 0.0, 2.0);
        // Default 0.6 of full intensity, capped at 1, so the band can never be brighter than
        // full intensity.
        GALAXY_INTENSITY = B.comment("Luminosite de la bande galactique (0 = invisible, 1 = intensite de la phase 4).")
            .defineInRange("galaxyIntensity", 0.6, 0.0, 1.0);
        // Default 0.45 with a cap of 1, the same scale as the galactic band.
        NEBULA_INTENSITY = B.comment("Luminosite de la nebuleuse du systeme (0 = aucune, 1 = intensite de la phase 4).")
            .defineInRange("nebulaIntensity", 0.45, 0.0, 1.0);
        // Range goes to 2, so a value above 1 makes the glare stronger than the default.
        FLARE_INTENSITY = B.comment("Eblouissement de l'etoile (halo, aigrettes, reflets d'objectif) : 0 = aucun, 1 = defaut.")
            .defineInRange("flareIntensity", 1.0, 0.0, 2.0);
        // 0 switches the dust off entirely; it is also cut separately by SPACE_DUST in the
        // diagnostic group.
        DUST_DENSITY = B.comment("Poussiere cosmique (parallaxe, trainees de vitesse) : 0 = desactivee, 1 = defaut, 2 = dense.")
            .defineInRange("dustDensity", 1.0, 0.0, 2.0);
        // Two comment strings become two comment lines in the file; the key stays "comets".
        COMETS = B.comment("Treizieme session (univers vivant) : une comete par systeme, sur une vraie orbite autour de l'etoile.",
                "Visible de l'espace et des planetes ; on peut s'en approcher en vaisseau.").define("comets", true);
        VARIABLE_STARS = B.comment("Treizieme session : quelques etoiles du fond de ciel changent lentement d'eclat (pulsantes, a eclipses).")
            .define("variableStars", true);
        SHOOTING_STARS = B.comment("Treizieme session : etoiles filantes la nuit sur les planetes a atmosphere (Terra comprise), et",
                "certaines nuits des essaims qui partent d'un meme point du ciel.")
            .define("shootingStars", true);
        // Defaults to false, the dark variant with stretched points of light.
        BEYOND_CURRENT = B.comment("Quatorzieme session (translumiere, Beyond Space) : variante « courant ». false = l'autre espace est",
                "sombre, fait de points de lumiere qui s'etirent ; true = une nappe de lumiere en plus, plus proche du",
                "tunnel de Star Wars. Relu a chaque image : modifiable pendant un saut.")
            .define("beyondCurrent", false);
        // The file key is "shaderCompatExperimental", not the field name; renaming the key would
        // drop values already saved in players' files.
        SHADER_COMPAT = B.comment("Vingt-et-unieme session, BETA, aussi reglable dans « Parametres Dratalio » (menu Echap). Avec Iris et un",
                "pack de shaders, l'espace du mod est dessine apres le pack, sur ses pixels de ciel ; avec Distant",
                "Horizons, les planetes repassent devant les LOD plus lointains. Defauts connus : hologrammes du terminal",
                "sans fond, defauts a travers le verre teinte, nuages du pack. false (defaut) = rendu d'origine.")
            .define("shaderCompatExperimental", false);
        // The key keeps its old name; false hides every listed effect for this player
        // only, since this is a client setting.
        ASTRE_VISUALS = B.comment("Vingt-deuxieme session, aussi reglable dans « Parametres Dratalio » (menu Echap) : l'astre (dans le",
                "ciel, sa vague noire, le message du reveil, « La Fin te Fuit » et l'explosion). false = l'astre",
                "n'existe plus pour ce joueur, la musique habituelle continue (nom garde depuis la 22e session).")
            .define("astreVisuals", true);
        // defineEnum stores the constant's name, so renaming DETAILED or CLASSIC makes saved files
        // fall back to the default.
        UI_STYLE = B.comment("Seizieme session : style des ecrans du mod, aussi reglable dans « Parametres Dratalio » (menu Echap).",
                "DETAILED = double filet ambre a coins a redans, listes en renfoncement ; CLASSIC = le style d'avant.")
            .defineEnum("uiStyle", UiStyle.DETAILED);
        // Same rule as UI_STYLE: the constant names ORIGINAL and REALISTIC are what the file
        // stores.
        LIGHTING = B.comment("Quinzieme session : eclairage des planetes et des atmospheres, aussi reglable au menu Echap.",
                "ORIGINAL = rendu d'origine (face eclairee large, atmosphere epaisse) ; REALISTIC = ton sobre",
                "(eclairage en cosinus, terminateur net, atmosphere fine). Relu a chaque image.")
            .defineEnum("lighting", Lighting.ORIGINAL);
        // Closes "sky"; without it, "planets" would nest inside it and every key path would
        // change.
        B.pop();

        // Second section, "planets", for sky settings seen from the surface.
        B.comment("Ciel des planetes (phase 5) : etoile, planetes, lunes et etoiles visibles depuis la surface ;",
                  "en montant vers l'altitude de decollage, l'atmosphere s'amincit et l'espace apparait.").push("planets");
        // true also replaces the Overworld sky, which is Terra.
        PLANET_SKY = B.comment("Remplace le ciel vanilla sur les planetes du mod et sur l'Overworld (Terra). false = ciel vanilla.")
            .define("planetSky", true);
        // Off by default; clouds drawn from space are not covered by this switch.
        ALIEN_CLOUDS = B.comment("Nuages vanilla (nappes blanches) sur les planetes autres que Terra. false = aucun (les nuages vus",
                "depuis l'espace restent).").define("alienClouds", false);
        // false leaves Distant Horizons fog as DH draws it.
        DH_FOG = B.comment("Distant Horizons (phase 8) : pas de brouillard sur les LOD dans l'espace et sur les planetes sans",
                "atmosphere, brouillard qui s'efface en montant vers l'espace. false = brouillard de DH inchange.")
            .define("dhFog", true);
        // Closes "planets" before the "hud" section opens.
        B.pop();

        // The "hud" section also holds the wake-up and music settings, not only the markers.
        B.comment("Reperes du HUD de vol (Correction Ultime, quatrieme session).").push("hud");
        // Free string with no check at this level: besides the three keywords, any planet id is
        // accepted as written.
        PLANET_MARKERS = B.comment("Radar des planetes en croisiere, choisi au terminal du vaisseau : \"near\" (les proches, sous la",
                "distance ci-dessous), \"all\" (toutes), \"none\" (aucune), ou l'identifiant d'une planete (elle seule ;",
                "dans un autre systeme, on revient a \"near\").")
            .define("planetMarkers", "near");
        // Only used in "near" mode; the default of 10000 blocks is counted to the atmosphere, not
        // to the centre, and the upper limit is 200000.
        PLANET_MARKER_DISTANCE = B.comment("Distance (blocs, jusqu'a l'atmosphere) en dessous de laquelle le repere d'une planete apparait,",
                "en mode \"near\".")
            .defineInRange("planetMarkerDistance", 10000.0, 0.0, 200000.0);
        // About 3 s long; moving or hitting speeds it up.
        WAKE_UP = B.comment("Cinematique de reveil (seizieme session de la Correction Ultime) : a chaque reapparition et a la",
                "premiere arrivee dans un monde, le personnage ouvre les yeux, cligne, se redresse ; une phrase",
                "s'affiche. Environ 3 s ; bouger ou frapper l'accelere.")
            .define("wakeUp", true);
        // Range 0 to 1: 0 silences the mod music so the vanilla tracks come back, and 1 is the
        // intended volume.
        MOD_MUSIC_VOLUME = B.comment("Musique du mod (dix-neuvieme session) : volume de la musique de l'espace et de celle du voyage vers",
                "le trou noir, de 0 (coupees : les musiques de Minecraft reviennent) a 1 (volume prevu). Reglable",
                "dans la fenetre « Parametres Dratalio » du menu Echap. Le juke-box stellaire suit le volume",
                "« Juke-box » de Minecraft.")
            .defineInRange("modMusicVolume", 1.0, 0.0, 1.0);
        // Closes "hud".
        B.pop();

        // The "diagnostic" section is also where the comfort and transition switches at the end
        // live.
        B.comment("Diagnostic de l'ecran noir a bord (retour de test de la 15B) : couper un rendu a la fois pour trouver",
                  "celui qui le provoque. Relus a chaque image. A retirer une fois la cause trouvee.").push("diagnostic");
        // Each of these five switches can be turned off alone, so one render path is removed at a
        // time.
        SHIP_MODELS = B.comment("Vaisseaux dessines en blocs tournes (vaisseaux des autres, vaisseau du vol a basse altitude).")
            .define("shipModels", true);
        SHIP_EFFECTS = B.comment("Trainees lumineuses et eclats des vaisseaux (rendu additif).")
            .define("shipEffects", true);
        SPACE_SKY = B.comment("Ciel de l'espace : fond etoile, galaxie, nebuleuse, etoiles des autres systemes.")
            .define("spaceSky", true);
        SPACE_BODIES = B.comment("Etoile, planetes, lunes, anneaux et eblouissement vus de l'espace.")
            .define("spaceBodies", true);
        // Separate from dustDensity: false removes the dust whatever the density says.
        SPACE_DUST = B.comment("Poussiere cosmique de l'espace.").define("spaceDust", true);
        // The only switch here that is off by default; it draws a panel on top of the game.
        OVERLAY = B.comment("Panneau de diagnostic en haut a gauche (etat de la camera, du vaisseau, du brouillard et du rendu).",
                "A activer pour reproduire l'ecran noir, puis envoyer une capture.")
            .define("overlay", false);
        // A comfort setting that sits in the diagnostic section.
        VIEW_TRANSITION = B.comment("Transition douce de l'orientation de la vue en montant a bord ou en sortant d'un vaisseau.")
            .define("viewTransition", true);
        // false shows the vanilla loading screen when the world changes.
        LEVEL_TRANSITIONS = B.comment("Phase 18C : transitions animees (entree atmospherique, montee vers l'orbite, saut) a la place de",
                "l'ecran de chargement du terrain, quand on change de monde. false = ecran vanilla.")
            .define("levelTransitions", true);
        // Closes "diagnostic"; every push above now has its pop.
        B.pop();

        // Must stay last: values defined after build() would not be part of SPEC.
        SPEC = B.build();
    }
}
