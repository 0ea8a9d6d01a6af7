/*
 * Registers a /dratalio command tree when the command-registration event fires. Each subcommand
 * goes to a static handler that reads the Planets tables of systems, planets and obelisks. A
 * handler either prints chat lines or moves the calling player, through SpaceTravel or a direct
 * teleport. The suggestion providers offer ids from those same tables, but every handler still
 * looks the id up itself and sends a failure when nothing matches. Handlers return a count, or 1
 * on success and 0 on failure, as the command result; only galaxy, planets and compass skip the
 * gamemaster permission check.
 */
package dev.dratalio.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.dratalio.codex.CodexData;
import dev.dratalio.codex.CodexEntries;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.EndCycleClock;
import dev.dratalio.space.Meteors;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;
import dev.dratalio.space.StarSystemDef;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Debug/creative commands for the space layer.
 *
 * <pre>
 *   /dratalio galaxy             list star systems, with distance from here
 *   /dratalio planets [system]   list planets with stats and coordinates (no arg = every system)
 *   /dratalio compass            distance + elevation to the star and each planet
 *   [OP] /dratalio system &lt;id&gt;   warp to a star system
 *   [OP] /dratalio tp &lt;id&gt;       drop into a planet
 *   [OP] /dratalio land &lt;id&gt;     land on a planet
 *   [OP] /dratalio space &lt;id&gt;    place in space near a planet
 *   [OP] /dratalio astre          bring the star on in 10 s
 *   [OP] /dratalio meteors        force a meteor shower
 *   [OP] /dratalio information unlockall|reset   unlock or reset the codex
 *   [OP] /dratalio obelisks       list the obelisks (numeral / planet / system / x / z / found)
 *   [OP] /dratalio obelisk &lt;id&gt;  teleport in front of an obelisk, facing it
 * </pre>
 */
@EventBusSubscriber(modid = "dratalio")
public final class DratalioCommands {

    /**
     * Holds only static members and is never instantiated.
     */
    private DratalioCommands() {}

    /**
     * Suggestions are hints only: a player can still type any word, so go() must reject ids that
     * match no planet.
     */
    private static final SuggestionProvider<CommandSourceStack> PLANET_IDS =
            (ctx, b) -> SharedSuggestionProvider.suggest(Planets.PLANETS.stream().map(PlanetDef::id), b);

    /**
     * Feeds both the optional argument of planets and the required argument of system.
     */
    private static final SuggestionProvider<CommandSourceStack> SYSTEM_IDS =
            (ctx, b) -> SharedSuggestionProvider.suggest(Planets.SYSTEMS.stream().map(StarSystemDef::id), b);

    /** Obelisk ids, which are their planet's id. */
    private static final SuggestionProvider<CommandSourceStack> OBELISK_PLANETS =
            (ctx, b) -> SharedSuggestionProvider.suggest(Planets.OBELISKS.stream().map(ObeliskDef::planet), b);

    /**
     * The annotation subscribes this static method on the mod's event bus. Each requires() on a
     * literal hides that branch and everything under it from sources below gamemaster level.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The go() mode numbers do not follow the order of these literals: tp passes 0, land
        // passes 2 and space passes 1.
        event.getDispatcher().register(
                Commands.literal("dratalio")
                        .then(Commands.literal("galaxy").executes(DratalioCommands::galaxy))
                        .then(Commands.literal("planets")
                                .executes(ctx -> list(ctx, null))
                                .then(Commands.argument("system", StringArgumentType.word())
                                        .suggests(SYSTEM_IDS)
                                        .executes(ctx -> list(ctx, StringArgumentType.getString(ctx, "system")))))
                        .then(Commands.literal("system")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("system", StringArgumentType.word())
                                        .suggests(SYSTEM_IDS)
                                        .executes(DratalioCommands::system)))
                        .then(Commands.literal("compass").executes(DratalioCommands::compass))
                        // Brings the star on in 200 ticks (10 s).
                        .then(Commands.literal("astre")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> {
                                    // The result of bring is not checked, so this branch returns 1
                                    // whatever it does.
                                    EndCycleClock.bring(
                                            ctx.getSource().getServer(), 200L);
                                    // Passing true also sends the message to other operators and
                                    // the server log, unlike the listing commands, which pass
                                    // false.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "L'astre arrive dans 10 s"), true);
                                    return 1;
                                }))
                        // Forces a meteor shower now.
                        .then(Commands.literal("meteors")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(Meteors::force))
                        .then(Commands.literal("information")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("unlockall")
                                        .executes(ctx -> codex(ctx, true)))
                                .then(Commands.literal("reset")
                                        .executes(ctx -> codex(ctx, false))))
                        .then(Commands.literal("obelisks")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(DratalioCommands::obelisks))
                        .then(Commands.literal("obelisk")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("planet", StringArgumentType.word())
                                        .suggests(OBELISK_PLANETS)
                                        .executes(DratalioCommands::obelisk)))
                        .then(Commands.literal("tp")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("planet", StringArgumentType.word())
                                        .suggests(PLANET_IDS)
                                        .executes(ctx -> go(ctx, 0))))
                        .then(Commands.literal("land")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("planet", StringArgumentType.word())
                                        .suggests(PLANET_IDS)
                                        .executes(ctx -> go(ctx, 2))))
                        .then(Commands.literal("space")
                                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("planet", StringArgumentType.word())
                                        .suggests(PLANET_IDS)
                                        .executes(ctx -> go(ctx, 1)))));
    }

    /**
     * Throws when the source is not a player, such as the console. unlockAll adds every fact from
     * CodexEntries.allFacts() to the player's codex data; otherwise it empties that data.
     */
    private static int codex(CommandContext<CommandSourceStack> ctx, boolean unlockAll)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        CodexData d = CodexTracker.data(p);
        if (unlockAll) CodexEntries.allFacts().forEach(d::add);
        else d.clear();
        // Runs after the facts change in either branch, and sync then receives true only for a
        // reset.
        CodexTracker.discover(p);
        CodexTracker.sync(p, !unlockAll);
        ctx.getSource().sendSuccess(() -> Component.translatable(unlockAll
                ? "command.dratalio.information.unlocked"
                : "command.dratalio.information.reset"), false);
        return 1;
    }

    /**
     * Prints a header line, then one line per listed system, with a distance column only when the
     * source stands inside some system.
     */
    private static int galaxy(CommandContext<CommandSourceStack> ctx) {
        StarSystemDef here = currentSystem(ctx.getSource());
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                "Galaxie : %d systemes, %d planetes (graine %d)",
                Planets.SYSTEMS.size(), Planets.PLANETS.size(), Planets.SEED)), false);
        for (StarSystemDef sys : Planets.SYSTEMS) {
            // When here is null, no hidden system passes this test, since a system is never equal
            // to null.
            if (sys.hidden() && sys != here) continue; // hidden systems are listed only from inside them
            // Example: here is null gives an empty suffix; sys equal to here gives the marker; a
            // system 12.345 units away gives "  12.3 al".
            String where = here == null ? "" : (sys == here ? "  <- ici"
                    : String.format("  %.1f al", sys.galaxyPos().distanceTo(here.galaxyPos())));
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                    " %s : etoile %s, %d planetes%s%s",
                    sys.id(), sys.starClass(), Planets.inSystem(sys.index()).size(),
                    sys.procedural() ? " (genere)" : "", where)), false);
        }
        // Returns the full count, so hidden systems that were skipped are still counted.
        return Planets.SYSTEMS.size();
    }

    /**
     * The system the source is in: the one whose space dimension it stands in, else the system of
     * the planet whose dimension it stands in, else null.
     */
    private static StarSystemDef currentSystem(CommandSourceStack source) {
        ResourceKey<Level> dim = source.getLevel().dimension();
        StarSystemDef sys = Planets.systemBySpace(dim);
        if (sys != null) return sys;
        // Uses the planet's system() value as a list index, so it must equal that system's
        // position in Planets.SYSTEMS.
        return Planets.byDimension(dim).map(p -> Planets.SYSTEMS.get(p.system())).orElse(null);
    }

    /**
     * With systemId null every system is listed; otherwise only a system whose id equals it
     * exactly, case included, is listed. n counts planet lines printed and becomes the command
     * result.
     */
    private static int list(CommandContext<CommandSourceStack> ctx, String systemId) {
        int n = 0;
        for (StarSystemDef sys : Planets.SYSTEMS) {
            if (systemId != null && !sys.id().equals(systemId)) continue;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "== " + sys.displayName() + " (etoile " + sys.starClass() + ") =="), false);
            for (PlanetDef p : Planets.inSystem(sys.index())) {
                Vec3 c = p.spacePos();
                // Gravity keeps two decimals and the radius and coordinates are rounded, e.g.
                // gravity 0.375 prints g=0.38. The danger and ore parts are joined with "/" and
                // left out entirely when their lists are empty.
                ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                        " %s (%s)  g=%.2f  atmosphere=%s  rayon=%.0f  espace=(%.0f, %.0f, %.0f)  dim=%s%s%s",
                        p.id(), p.type(), p.gravity(), p.atmosphere() ? "oui" : "non", p.radius(),
                        c.x, c.y, c.z, p.dimension().location(),
                        p.hazards().isEmpty() ? "" : "  dangers=" + String.join("/", p.hazards()),
                        p.resources().isEmpty() ? "" : "  minerais=" + String.join("/", p.resources()))),
                        false);
                n++;
            }
        }
        // Only a filtered call can report failure; an unfiltered call that prints nothing returns
        // 0 silently.
        if (systemId != null && n == 0) {
            ctx.getSource().sendFailure(Component.literal("Systeme inconnu : " + systemId));
        }
        return n;
    }

    /** Sends the player into a system's space. */
    private static int system(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws for non-player sources, so the console cannot run this.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(ctx, "system");

        StarSystemDef sys = Planets.systemById(id).orElse(null);
        if (sys == null) {
            ctx.getSource().sendFailure(Component.literal("Systeme inconnu : " + id));
            return 0;
        }
        // Reports the boolean from SpaceTravel as 1 or 0.
        return SpaceTravel.arriveInSystem(player, sys) ? 1 : 0;
    }

    /** Distance and elevation to the star and every planet: enough to find one by eye. */
    private static int compass(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Unlike currentSystem, only the system's space dimension counts here, so a player
        // standing on a planet gets the failure message.
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        StarSystemDef sys = Planets.systemBySpace(player.level().dimension());
        if (sys == null) {
            ctx.getSource().sendFailure(Component.literal("Tu n'es pas dans l'espace."));
            return 0;
        }
        // The vector runs from the player to the star, so a positive y means the star is above.
        Vec3 toStar = sys.starPos().subtract(player.position());
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                "Etoile %s : %,.0f blocs, %s", sys.displayName(), toStar.length(), elevation(toStar))), false);
        for (PlanetDef p : Planets.inSystem(sys.index())) {
            Vec3 d = p.spacePos().subtract(player.position());
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                    "%s : %,.0f blocs (dx=%,.0f dy=%,.0f dz=%,.0f), %s",
                    p.displayName(), d.length(), d.x, d.y, d.z, elevation(d))), false);
        }
        return 1;
    }

    /**
     * atan2 of the vertical offset over the horizontal distance gives an angle from -90 to 90
     * degrees above the horizontal plane. Example: d=(3,4,0) has horizontal length 3, so
     * atan2(4,3) is 53.13 degrees, which prints "53 deg au-dessus de l'horizon". A zero vector
     * gives atan2(0,0)=0 and so reads as on the horizon.
     */
    private static String elevation(Vec3 d) {
        double deg = Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Angles under one degree either way count as level, so tiny offsets are not reported as
        // above or below.
        if (Math.abs(deg) < 1.0) return "a l'horizon";
        return String.format("%.0f deg %s l'horizon", Math.abs(deg), deg > 0 ? "au-dessus de" : "au-dessous de");
    }

    /** mode 0 = drop into the planet, 1 = place in space, 2 = land on the planet. */
    private static int go(CommandContext<CommandSourceStack> ctx, int mode)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(ctx, "planet");

        // The id must match a planet exactly; otherwise the failure is sent before any travel is
        // attempted.
        PlanetDef planet = Planets.byId(id).orElse(null);
        if (planet == null) {
            ctx.getSource().sendFailure(Component.literal("Planete inconnue : " + id));
            return 0;
        }

        // Any mode other than 1 or 2 falls through to dropIntoPlanet.
        boolean ok = switch (mode) {
            case 1 -> SpaceTravel.placeInSpace(player, planet, 0, 0, true);
            case 2 -> SpaceTravel.landOnPlanet(player, planet);
            default -> SpaceTravel.dropIntoPlanet(player, planet, 0, 0);
        };
        return ok ? 1 : 0;
    }

    /** The obelisks, their coordinates, and which the player has found. */
    private static int obelisks(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().getPlayer();
        for (ObeliskDef o : Planets.OBELISKS) {
            // Whether an obelisk is found comes from the player's codex facts, checked against the
            // obelisk's index.
            boolean found = p != null && Obelisks.found(CodexTracker.data(p).facts(), o.index());
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                    " Cle %s : %s (%s), x=%d z=%d%s", Obelisks.numeral(o.index()), o.planet(),
                    Obelisks.system(o).id(), o.x(), o.z(), found ? "  [trouvee]" : "")), false);
        }
        // Returns the number of obelisks, whether or not any were marked found.
        return Planets.OBELISKS.size();
    }

    /** Teleports in front of an obelisk on its planet, at the surface, facing it. */
    private static int obelisk(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(ctx, "planet");
        ObeliskDef o = Planets.obelisk(id);
        PlanetDef planet = Planets.byId(id).orElse(null);
        ServerLevel level = planet == null ? null : p.server.getLevel(planet.dimension());
        if (o == null || level == null) {
            ctx.getSource().sendFailure(Component.literal("Pas d'obelisque sur : " + id));
            return 0;
        }
        // Stand 11 blocks out on the obelisk's front side, looking back at it
        Direction front = Obelisks.front(o);
        // Example: a front of east has stepX 1 and stepZ 0, so an obelisk at x=100, z=-40 puts the
        // player at x=111, z=-40.
        int x = o.x() + front.getStepX() * 11;
        int z = o.z() + front.getStepZ() * 11;
        // Shifting block coordinates right by 4 gives chunk coordinates, flooring negatives (e.g.
        // -40 >> 4 = -3). Both chunks are fetched before the heightmap is read, so the height
        // comes from loaded terrain.
        level.getChunk(o.x() >> 4, o.z() >> 4);
        level.getChunk(x >> 4, z >> 4);
        // MOTION_BLOCKING gives the first y above the highest solid or fluid block in that column,
        // so the player stands on the surface there.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Adding 0.5 centres the player on the block. The yaw of the opposite direction turns them
        // back toward the obelisk, and pitch 0 keeps the view level.
        p.teleportTo(level, x + 0.5, y, z + 0.5, front.getOpposite().toYRot(), 0);
        return 1;
    }

}
