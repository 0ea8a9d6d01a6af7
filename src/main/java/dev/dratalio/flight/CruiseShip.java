package dev.dratalio.flight;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.jump.Shuttle;
import dev.dratalio.quantum.BlackHole;
import dev.dratalio.space.Comets;
import dev.dratalio.space.Moons;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;
import dev.dratalio.space.StationSight;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Vaisseau voyageant en continu dans l'espace d'un système.
 *
 * Les commandes ne sont appliquées que tant qu'elles sont rafraîchies par le
 * paquet client ; sinon elles retombent à zéro.
 */
public final class CruiseShip {

    /**
     * Angular rate at full yaw or pitch input, in radians per second; step() eases wYaw and wPitch
     * toward it by a fifth of the gap each tick.
     */
    private static final double MAX_TURN = Math.toRadians(32);
    private static final double MAX_ROLL = Math.toRadians(50);
    /** Désalignement récupéré, par seconde. */
    private static final double ALIGN_RATE = Math.toRadians(70);
    /**
     * Vertical speed at full lift input, in blocks per second, reached the same way as the turn
     * rates.
     */
    private static final double LIFT_SPEED = 20;
    /**
     * Ticks a control packet stays valid; after that step() zeroes every input, so a pilot who
     * stops sending drifts to a stop.
     */
    private static final int INPUT_TIMEOUT = 10;
    public static final int ENTRY_TICKS = 60;
    public static final int LANDING_TICKS = 60;
    public static final int DROP_TICKS = 6;
    public static final double DROP_CLEARANCE = 360.0;

    public enum Mode {
        CRUISE,
        ALIGN,    // redressement et approche de l'aire de largage
        ENTRY,
        LANDING,
        DROPPING,
    }

    public final int slot;
    public String system;

    public final Vector3d pos = new Vector3d();
    public final Vector3d vel = new Vector3d();
    public final Quaterniond rot = new Quaterniond();
    public BlockPos anchor;
    public Direction forward;
    /** Emprise monde de la cabine. */
    public BlockPos boundsMin = BlockPos.ZERO, boundsMax = BlockPos.ZERO;
    /** Dimension d'atterrissage ; vide si aucune. */
    public String landDim = "";
    /** Décalage d'atterrissage par rapport à l'ancre. */
    public BlockPos landOff = BlockPos.ZERO;

    /**
     * CRUISE and ALIGN never count the timer down in step(); the other modes decrement it once per
     * tick until it reaches zero.
     */
    public Mode mode = Mode.CRUISE;
    /** Compte à rebours du mode courant (distance restante en ALIGN). */
    public int timer, waited;
    public String entryPlanet = "";
    /** Aire de largage visée. */
    public final Vector3d dropTarget = new Vector3d();

    public double throttle, speed, lift;
    public double wYaw, wPitch, wRoll;

    // Entrées continues, rafraîchies par les paquets de la cabine
    public float inThrottle, inYaw, inPitch, inRoll, inLift;
    /**
     * Starting at Long.MIN_VALUE makes tick - lastInput overflow to a negative value, which passes
     * the timeout check; the summed inputs start at zero, so this does no harm.
     */
    public long lastInput = Long.MIN_VALUE;
    public UUID lastPilot;

    /** Équipage à bord ; sinon la poussée est coupée. */
    public boolean crewed = true;
    public long moonNotice;

    /** Navette : vitesse maximale réduite de moitié. */
    public boolean shuttle;

    /** Ticks restants pendant lesquels le vaisseau reste immobilisé. */
    public int horizon;

    public CruiseShip(int slot, String system, BlockPos anchor, Direction forward) {
        this.slot = slot;
        this.system = system;
        this.anchor = anchor;
        this.forward = forward;
    }

    public StarSystemDef systemDef() {
        return Planets.systemById(system).orElse(Planets.SYSTEMS.get(0));
    }

    public Vec3 position() {
        return new Vec3(pos.x, pos.y, pos.z);
    }

    /** Direction de vol en coordonnées bloc. */
    public Vector3d forwardBlock() {
        return new Vector3d(forward.getStepX(), 0, forward.getStepZ());
    }

    public static Vector3d rightBlock(Direction forward) {
        return new Vector3d(forward.getStepX(), 0, forward.getStepZ())
                .cross(0, 1, 0);
    }

    public Vector3d toSpace(Vector3d block) {
        return rot.transform(new Vector3d(block));
    }

    /** Avance la physique d'un tick. */
    public void step(long tick) {
        // One tick at 20 ticks per second; all rates above are per second and get scaled by this.
        double dt = 0.05;
        // Entrées périmées ou non finies : remises à zéro.
        boolean piloted = tick - lastInput <= INPUT_TIMEOUT;
        // Summing the inputs means any NaN or infinity in one of them makes the whole sum non
        // finite, so a single check covers all five.
        if (!piloted || !Float.isFinite(inYaw + inPitch + inRoll + inLift + inThrottle)) {
            inThrottle = 0; inLift = 0; inRoll = 0; inPitch = 0; inYaw = 0;
        }

        // Pose snapshot taken before anything moves, so guard() can restore it if this tick
        // produces NaN.
        Vector3d pos0 = new Vector3d(this.pos);
        Quaterniond rot0 = new Quaterniond(this.rot);
        // While immobilised, every rate is cleared, so the ship does not resume with old momentum
        // when horizon reaches zero.
        if (horizon > 0) { // immobilisé : tout est figé
            horizon--;
            lift = 0; speed = 0; throttle = 0;
            wRoll = 0; wPitch = 0; wYaw = 0; vel.zero();
            return;
        }
        if (!crewed) throttle = 0; // sans équipage, pas de poussée
        switch (mode) {
            case CRUISE -> {
                // Throttle changes by at most 0.025 per tick at full input, so going from 0 to 1
                // takes 40 ticks, two seconds.
                throttle = clamp(throttle + inThrottle * 0.5 * dt, 0, 1);
                wYaw += (inYaw * MAX_TURN - wYaw) * 0.2;
                wPitch += (inPitch * MAX_TURN - wPitch) * 0.2;
                wRoll += (inRoll * MAX_ROLL - wRoll) * 0.2;
                lift += (inLift * LIFT_SPEED - lift) * 0.2;
            }
            case ALIGN, ENTRY, LANDING, DROPPING -> {
                throttle = 0;
                wRoll = 0; wPitch = 0; wYaw = 0;
                // Lift decays by 20% per tick outside cruise, instead of stopping abruptly.
                lift *= 0.8;
            }
        }

        rotate(rot, forward, wYaw * dt, wPitch * dt, wRoll * dt);

        // Limite de vitesse fonction de la distance aux astres.
        double limit = speedLimit();
        // In ALIGN, autopilot() drives speed itself, so the throttle-based easing is skipped.
        if (mode != Mode.ALIGN) {
            // Vitesse visée quadratique en poussée ; au-delà de la limite, freinage plus franc.
            double target = mode == Mode.CRUISE
                    ? throttle * throttle * Math.min(maxSpeed(), limit) : 0;
            // Above the limit, a fixed 0.25 brakes hard; in cruise, 1 - e^(-0.045) ≈ 0.044 per
            // tick gives a time constant of about 1.1 s.
            double k = speed > limit ? 0.25
                    : mode == Mode.CRUISE ? 1 - Math.exp(-dt * 0.9) : 0.15;
            speed += (target - speed) * k;
            // Snaps tiny residual speeds to exactly zero, so a stopped ship does not creep
            // forever.
            if (Math.abs(speed) < 0.01 && target == 0) speed = 0;
        }

        if (mode == Mode.ALIGN) autopilot(dt, limit);
        else {
            Vector3d f = toSpace(forwardBlock());
            Vector3d up = toSpace(new Vector3d(0, 1, 0));
            vel.set(f.mul(speed)).add(up.mul(lift));
            pos.add(new Vector3d(vel).mul(dt));
        }

        if (systemDef().blackHole()) BlackHole.attract(this, dt);
        else keepAwayFromStar();

        if (mode == Mode.ALIGN) {
            // Rotation angle from w; the abs picks the shorter arc and min(1, ...) keeps acos
            // within its domain when rounding pushes |w| above 1.
            double angle = 2 * Math.acos(Math.min(1, Math.abs(rot.w)));
            // Snapping to identity in the last step makes aligned() exact, since it compares the
            // components to zero.
            if (angle <= ALIGN_RATE * dt) rot.identity();
            else rot.slerp(new Quaterniond(), ALIGN_RATE * dt / angle);
        }
        // In ALIGN the timer holds the remaining distance, set by autopilot(), so it is not
        // decremented here.
        if (mode != Mode.CRUISE && mode != Mode.ALIGN && timer > 0) timer--;

        // Pose corrompue : reprise de la précédente.
        guard(pos0, rot0);
    }

    /** Remplace une pose non finie par la précédente, ou à défaut par l'aire visée et l'identité. */
    private void guard(Vector3d pos0, Quaterniond rot0) {
        boolean ok = pos.isFinite()
                && Double.isFinite(rot.x + rot.y + rot.z + rot.w)
                && vel.isFinite()
                && Double.isFinite(speed + lift + throttle + wYaw + wPitch + wRoll);
        // A near-zero quaternion counts as corrupt even if finite, because normalizing it would
        // yield NaN.
        if (ok && rot.lengthSquared() > 1e-6) return;
        Dratalio.LOGGER.warn("Dratalio : pose non finie du vaisseau de la case {} "
                + "(mode {}, vitesse {}, rotation {}), pose precedente reprise", slot, mode, speed, rot);
        // Falls back to the drop target when the snapshot itself is not finite.
        pos.set(pos0.isFinite() ? pos0 : new Vector3d(dropTarget));
        rot.set(Double.isFinite(rot0.x + rot0.y + rot0.z + rot0.w) && rot0.lengthSquared() > 1e-6
                ? rot0 : new Quaterniond());
        rot.normalize();
        vel.zero();
        speed = 0; lift = 0; throttle = 0;
        wRoll = 0; wPitch = 0; wYaw = 0;
    }

    public boolean aligned() {
        return rot.x == 0 && rot.y == 0 && rot.z == 0; // quaternion identité
    }

    public double dropDistance() {
        return pos.distance(dropTarget);
    }

    /**
     * Choisit l'aire de largage : position courante, hauteur bornée, écartée
     * de l'étoile et des atmosphères des planètes.
     */
    public void chooseDropTarget(int minY, int maxY) {
        Vector3d t = new Vector3d(pos);
        // Math.max keeps the range valid when maxY < minY; the point then sits at minY.
        t.y = clamp(t.y, minY, Math.max(minY, maxY));
        StarSystemDef sys = systemDef();
        // A black hole gets a wider margin than a regular star: 7 radii against 1.5.
        double clear = sys.blackHole() ? 7 : 1.5;
        // Plusieurs passes : sortir d'une sphère peut faire entrer dans une autre.
        for (int pass = 0; pass < 4; pass++) {
            boolean moved = pushOut(t, sys.starPos(), sys.starRadius() * clear);
            for (var pl : Planets.inSystem(sys.index()))
                moved |= pushOut(t, pl.spacePos(), pl.entryRadius() + DROP_CLEARANCE);
            // Four passes at most; if spheres still overlap, the last position is kept even if it
            // is still inside one.
            if (!moved) break;
        }
        dropTarget.set(t);
    }

    private static boolean pushOut(Vector3d t, Vec3 c, double r) {
        double dx = t.x - c.x, dy = t.y - c.y, dz = t.z - c.z;
        if (dx * dx + dy * dy + dz * dz >= r * r) return false;
        // Rayon de la sphère à l'altitude du point.
        double h = Math.sqrt(Math.max(0, r * r - dy * dy)) + 1;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Point directly above or below the centre: pushed along +X by convention.
        if (len < 0.001) { dx = 1; dz = 0; len = 1; }
        t.x = c.x + (dx / len) * h;
        t.z = c.z + (dz / len) * h;
        return true;
    }

    // --- Autopilote vers l'aire de largage ---

    private void autopilot(double dt, double limit) {
        Vector3d to = new Vector3d(dropTarget).sub(pos);
        double dist = to.length();
        // Remaining distance rounded up; for example 3.2 gives 4. It is also what is saved as the
        // timer.
        timer = (int) Math.ceil(dist);

        // Within 1.5 blocks the ship snaps onto the target, so it does not oscillate around it.
        if (dist < 1.5) {
            timer = 0;
            pos.set(dropTarget);
            speed = 0;
            vel.zero();
            return;
        }

        Vector3d dir = to.div(dist);
        // Contournement de l'étoile et des planètes sur la trajectoire droite.
        StarSystemDef sys = systemDef();
        Vector3d straight = new Vector3d(dir);
        avoid(dir, straight, dist, sys.starPos(), sys.starRadius() * 1.3);
        for (var pl : Planets.inSystem(sys.index())) avoid(dir, straight, dist, pl.spacePos(), pl.entryRadius() + 150);

        // Speed target: between 15 and 1.2 × distance, capped by the max speed and three times the
        // local limit, so it slows near the end.
        double target = Math.min(Math.min(maxSpeed(), limit * 3), Math.max(15, dist * 1.2));
        // Slows down faster (0.35) than it speeds up (0.12).
        speed += (target - speed) * (target < speed ? 0.35 : 0.12);
        vel.set(dir).mul(speed);

        Vector3d step = new Vector3d(vel).mul(dt);
        // Never overshoots the target in one tick.
        if (step.length() > dist) step.normalize().mul(dist);
        pos.add(step);
    }

    /** Détourne la direction pour contourner un obstacle sphérique. */
    private void avoid(Vector3d dir, Vector3d straight, double dist, Vec3 c, double r) {
        Vector3d n = new Vector3d(pos.x - c.x, pos.y - c.y, pos.z - c.z);
        double d = n.length();
        // Ignores obstacles more than 250 blocks beyond their radius, and the degenerate case of
        // being at the centre.
        if (d > r + 250 || d < 1e-6) return;
        if (d >= r) {
            // Hors de la sphère : n'agit que si la trajectoire droite la traverse.
            double along = clamp(-n.dot(straight), 0, dist);
            Vector3d closest = new Vector3d(straight).mul(along).add(n);
            if (closest.length() >= r) return;
        }
        n.div(d);
        double in = dir.dot(n);
        if (in >= 0) return; // l'obstacle ne se rapproche pas
        dir.sub(new Vector3d(n).mul(in)); // seule la composante entrante est annulée
        if (dir.lengthSquared() < 1e-8)
            dir.set(Math.abs(n.y) < 0.9 ? new Vector3d(0, 1, 0).cross(n) : new Vector3d(1, 0, 0).cross(n));
        dir.normalize();
        // Déjà dedans : on s'en écarte.
        if (d < r) dir.add(new Vector3d(n).mul(0.5)).normalize();
    }

    // --- Rotation ---

    public static void rotate(Quaterniond rot, Direction forward, double yaw, double pitch, double roll) {
        if (yaw == 0 && pitch == 0 && roll == 0) return;
        Vector3d fw = new Vector3d(forward.getStepX(), 0, forward.getStepZ());
        Vector3d right = rightBlock(forward);
        // Lacet positif : rotation négative autour de +Y
        Quaterniond q = new Quaterniond()
                .rotateAxis(-yaw, 0, 1, 0)
                .rotateAxis(pitch, right.x, right.y, right.z)
                .rotateAxis(roll, fw.x, fw.y, fw.z);
        // Multiplied on the right, so the turn is in the ship's local frame; renormalizing
        // prevents drift across ticks.
        rot.mul(q).normalize();
    }

    /** Limite de vitesse autour des astres : proportionnelle à la distance. */
    public double speedLimit() {
        StarSystemDef sys = systemDef();
        Vec3 p = position();
        // Distance to the surface, not the centre; it may be negative inside a body, so the floor
        // of 30 then applies.
        double d = p.distanceTo(sys.starPos()) - sys.starRadius();
        for (var pl : Planets.inSystem(sys.index()))
            d = Math.min(d, p.distanceTo(pl.spacePos()) - pl.radius());
        // Coques de stations voisines comprises.
        d = Math.min(d, StationSight.nearestHull(sys.spaceDimension(), p));
        // Trou noir : limite plafonnée.
        if (sys.blackHole()) return Math.min(1500, Math.max(30, d * 0.5));
        return Math.max(30, d * 0.5);
    }

    /** Repousse le vaisseau à 1,2 rayon de l'étoile et coupe la poussée. */
    private void keepAwayFromStar() {
        StarSystemDef sys = systemDef();
        Vec3 s = sys.starPos();
        Vector3d off = new Vector3d(pos.x - s.x, pos.y - s.y, pos.z - s.z);
        double min = sys.starRadius() * 1.2;
        if (off.lengthSquared() < min * min) {
            // At the exact centre no direction exists, so +Z is used by convention.
            if (off.lengthSquared() < 1e-6) off.set(0, 0, 1);
            off.normalize().mul(min);
            pos.set(s.x + off.x, s.y + off.y, s.z + off.z);
            speed = 0;
            throttle = 0;
        }
    }

    /**
     * Repousse le vaisseau hors de la sphère de collision de chaque lune.
     * Renvoie vrai en cas de contact.
     */
    public boolean keepOffMoons(float time) {
        // Demi-diagonale de la cabine, plus une marge.
        double hx = boundsMax.getX() - boundsMin.getX() + 1;
        double hy = boundsMax.getY() - boundsMin.getY() + 1;
        double hz = boundsMax.getZ() - boundsMin.getZ() + 1;
        // Half the diagonal of the bounding box plus 4 blocks. Example: a 10×5×10 cabin gives 0.5
        // × 15 + 4 = 11.5.
        double size = 0.5 * Math.sqrt(hx * hx + hy * hy + hz * hz) + 4;
        boolean hit = false;
        // Contacts are resolved one moon after another; a push away from one moon is not checked
        // against the ones already handled.
        for (var pl : Planets.inSystem(systemDef().index())) for (var m : Moons.of(pl.id())) {
            Vec3 c = Moons.position(pl, m, time);
            Vector3d off = new Vector3d(pos.x - c.x, pos.y - c.y, pos.z - c.z);
            double min = m.radius() + size;
            if (off.lengthSquared() >= min * min) continue;
            if (off.lengthSquared() < 1e-6) off.set(0, 1, 0);
            off.normalize().mul(min);
            pos.set(c.x + off.x, c.y + off.y, c.z + off.z);
            speed = 0; lift = 0; vel.zero();
            hit = true;
        }
        return hit;
    }

    /**
     * Même chose pour la comète du système, s'il y en a une.
     */
    public boolean keepOffComet(float time) {
        Vec3 c = Comets.position(systemDef(), time);
        if (c == null) return false;
        double hx = boundsMax.getX() - boundsMin.getX() + 1;
        double hy = boundsMax.getY() - boundsMin.getY() + 1;
        double hz = boundsMax.getZ() - boundsMin.getZ() + 1;
        // The comet is treated as a sphere of radius 90 plus the cabin's size.
        double min = 90 + 0.5 * Math.sqrt(hx * hx + hy * hy + hz * hz) + 4;
        Vector3d off = new Vector3d(pos.x - c.x, pos.y - c.y, pos.z - c.z);
        if (off.lengthSquared() >= min * min) return false;
        if (off.lengthSquared() < 1e-6) off.set(0, 1, 0);
        off.normalize().mul(min);
        pos.set(c.x + off.x, c.y + off.y, c.z + off.z);
        speed = 0; lift = 0; vel.zero();
        return true;
    }

    /** Planète dont l'atmosphère enveloppe le vaisseau, s'il y en a une. */
    public PlanetDef atmosphere() {
        Vec3 p = position();
        for (var pl : Planets.inSystem(systemDef().index()))
            if (p.distanceTo(pl.spacePos()) <= pl.entryRadius()) return pl;
        return null;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Vitesse maximale, divisée par deux pour une navette. */
    public double maxSpeed() {
        return Config.CRUISE_MAX_SPEED.get() * (shuttle ? Shuttle.SPEED : 1.0);
    }

    // --- Persistance ---

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("shuttle", shuttle);
        t.putInt("slot", slot);
        t.putString("system", system);
        t.putDouble("px", pos.x);
        t.putDouble("py", pos.y);
        t.putDouble("pz", pos.z);
        t.putDouble("qx", rot.x);
        t.putDouble("qy", rot.y);
        t.putDouble("qz", rot.z);
        t.putDouble("qw", rot.w);
        t.putInt("ax", anchor.getX());
        t.putInt("ay", anchor.getY());
        t.putInt("az", anchor.getZ());
        t.putInt("forward", forward.get3DDataValue());
        t.putDouble("throttle", throttle);
        t.putString("mode", mode.name());
        t.putString("entry", entryPlanet);
        t.putInt("timer", timer);
        t.putInt("horizon", horizon);
        putPos(t, "bmin", boundsMin);
        putPos(t, "bmax", boundsMax);
        t.putString("land_dim", landDim);
        t.putDouble("dx", dropTarget.x);
        t.putDouble("dy", dropTarget.y);
        t.putDouble("dz", dropTarget.z);
        putPos(t, "land_off", landOff);
        return t;
    }

    public static CruiseShip load(CompoundTag t) {
        Direction facing = Direction.from3DDataValue(t.getInt("forward"));
        // A vertical facing has no horizontal step, so forwardBlock() would be zero; it falls back
        // to NORTH.
        if (facing.getAxis().isVertical()) facing = Direction.NORTH;
        CruiseShip s = new CruiseShip(t.getInt("slot"), t.getString("system"),
                new BlockPos(t.getInt("ax"), t.getInt("ay"), t.getInt("az")), facing);
        s.pos.set(t.getDouble("px"), t.getDouble("py"), t.getDouble("pz"));
        s.rot.set(t.getDouble("qx"), t.getDouble("qy"), t.getDouble("qz"), t.getDouble("qw"));
        // An absent or zero rotation becomes the identity before normalization, which would
        // otherwise give NaN.
        if (s.rot.lengthSquared() < 1e-6) s.rot.identity();
        s.rot.normalize();
        s.throttle = t.getDouble("throttle");
        try {
            // An unknown mode name, including an empty one, falls back to CRUISE.
            s.mode = Mode.valueOf(t.getString("mode"));
        } catch (IllegalArgumentException e) {
            s.mode = Mode.CRUISE;
        }
        s.entryPlanet = t.getString("entry");
        s.timer = t.getInt("timer");
        s.horizon = t.getInt("horizon");
        s.shuttle = t.getBoolean("shuttle");
        s.boundsMin = getPos(t, "bmin");
        s.boundsMax = getPos(t, "bmax");
        s.landDim = t.getString("land_dim");
        s.landOff = getPos(t, "land_off");
        // Sans aire enregistrée, on reprend la position courante.
        s.dropTarget.set(t.contains("dx") ? t.getDouble("dx") : s.pos.x,
                t.contains("dy") ? t.getDouble("dy") : s.pos.y,
                t.contains("dz") ? t.getDouble("dz") : s.pos.z);
        return s;
    }

    private static void putPos(CompoundTag t, String key, BlockPos p) {
        t.putIntArray(key, new int[]{ p.getX(), p.getY(), p.getZ() });
    }

    private static BlockPos getPos(CompoundTag t, String key) {
        int[] coords = t.getIntArray(key);
        // An absent or malformed array gives BlockPos.ZERO.
        return coords.length == 3 ? new BlockPos(coords[0], coords[1], coords[2]) : BlockPos.ZERO;
    }
}
