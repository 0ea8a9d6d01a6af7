package dev.dratalio.flight;

import dev.dratalio.Config;
import dev.dratalio.jump.Shuttle;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * An atmospheric ship flying low over the terrain: continuous heading,
 * quadratic throttle response, rate-based controls and terrain clearance
 * from the heightmap. The world itself is never modified.
 */
public final class AtmoShip {

    public enum Mode {
        /** Terrain-following flight. */
        FLY,
        /** Descent to landTarget. */
        LANDING
    }

    // Physics tuning.
    private static final double MAX_YAW_RATE = 45.0;
    private static final double MAX_ROLL_RATE = 120.0;
    private static final double MAX_CLIMB = 16.0;
    private static final double LAND_SPEED = 8.0;
    private static final double ALIGN_RATE = 60.0;

    /** No crew update in this many ticks → drop the controls. */
    private static final int INPUT_TIMEOUT = 10;

    public final int slot;

    /** System + planet id and the planet's dimension it flies in. */
    public final String system;
    public final String planet;
    public final String dim;

    /** Structure anchor and facing. */
    public final BlockPos anchor;
    public final Direction forward;

    /** Structure bounds in ship-local coordinates. */
    public BlockPos boundsMin = BlockPos.ZERO;
    public BlockPos boundsMax = BlockPos.ZERO;

    /** World position of the ship's local origin. */
    public final Vector3d pos = new Vector3d();

    public final Vector3d vel = new Vector3d();
    /** World yaw in degrees. */
    public double yaw;
    public double roll;
    private double rollRate;

    /** Throttle 0..1 and the smoothed motion state. */
    public double throttle;
    public double speed;
    public double climb;
    public double strafe;
    public double yawRate;

    /** Raw control inputs; cleared after INPUT_TIMEOUT ticks without an update. */
    public float inThrottle;
    public float inYaw;
    public float inPitch;
    public float inRoll;
    public float inLift;
    public long lastInput = Long.MIN_VALUE;

    public Mode mode = Mode.FLY;
    public BlockPos landOff = BlockPos.ZERO;
    public int waited;
    /** Landing target position. */
    public final Vector3d landTarget = new Vector3d();

    /** Set while the ship holds position over unloaded terrain. */
    public boolean waiting;

    /** Crew by player id, with their local positions. */
    public final java.util.Map<UUID, Vector3d> crew = new java.util.LinkedHashMap<>();

    /** Player flying it. */
    public UUID helm;

    /** Shuttle: half the top speed. */
    public boolean shuttle;

    public AtmoShip(int slot, String system, String planet, String dim,
            BlockPos anchor, Direction forward) {
        this.slot = slot;
        this.system = system;
        this.planet = planet;
        this.dim = dim;
        this.anchor = anchor;
        this.forward = forward;
    }

    /** Local→world rotation: yaw about +Y plus roll about the forward axis. */
    public Quaterniond rot() {
        Quaterniond q = heading();
        if (roll != 0.0) {
            // Roll turns about the horizontal forward axis of the block facing, applied after the
            // yaw rotation.
            q.rotateAxis(Math.toRadians(roll), forward.getStepX(), 0.0, forward.getStepZ());
        }
        return q;
    }

    private Quaterniond heading() {
        return new Quaterniond().rotationY(-Math.toRadians(yaw));
    }

    public Vector3d toWorld(Vector3d local) {
        return rot().transform(new Vector3d(local)).add(pos);
    }

    public Vector3d toLocal(double x, double y, double z) {
        return rot().transformInverse(new Vector3d(x - pos.x, y - pos.y, z - pos.z));
    }

    public double maxSpeed() {
        return Config.ATMO_MAX_SPEED.get() * (shuttle ? Shuttle.SPEED : 1.0);
    }

    /**
     * Advance one tick. Returns true once a landing completes.
     */
    public boolean step(ServerLevel level, long tick, boolean crewed) {
        double dt = 0.05;
        // Inputs older than INPUT_TIMEOUT ticks are zeroed so a lost crew connection cannot leave
        // the ship steering.
        if (tick - lastInput > INPUT_TIMEOUT) {
            inThrottle = inLift = inRoll = inPitch = inYaw = 0f;
        }
        if (!crewed) throttle = 0.0;
        if (mode == Mode.LANDING) return land(dt);

        double max = maxSpeed();
        // Full input moves throttle by 0.5 per second, so 0 to 1 takes 2 seconds (40 ticks).
        throttle = clamp(throttle + inThrottle * 0.5 * dt, 0.0, 1.0);
        // Rates ease 20% of the gap per tick toward the target rather than jumping.
        yawRate += (inYaw * MAX_YAW_RATE - yawRate) * 0.2;
        climb += (clamp((inPitch + inLift) * MAX_CLIMB, -MAX_CLIMB, MAX_CLIMB) - climb) * 0.2;
        rollRate += (inRoll * MAX_ROLL_RATE - rollRate) * 0.2;
        roll = wrap(roll + rollRate * dt);

        // Strafe from the roll.
        strafe += (Math.sin(Math.toRadians(roll)) * 0.35 * max - strafe) * 0.2;

        // Speed eases toward throttle² × max.
        double settle = 1.0 - Math.exp(-dt * 1.2);
        // settle ≈ 0.058 per tick at dt 0.05; speed targets throttle² × max, so half throttle
        // gives a quarter of top speed.
        speed += (throttle * throttle * max - speed) * settle;
        // Snaps residual drift to zero so an idle ship actually stops.
        if (Math.abs(speed) < 0.01 && throttle == 0.0) speed = 0.0;

        yaw = wrap(yaw + yawRate * dt);
        Quaterniond r = heading();
        Vector3d fw = r.transform(new Vector3d(forward.getStepX(), 0.0, forward.getStepZ()));
        Vector3d right = r.transform(CruiseShip.rightBlock(forward));
        vel.set(fw.mul(speed)).add(right.mul(strafe)).add(0.0, climb, 0.0);

        // Terrain gate: the world is never modified.
        double nx = pos.x + vel.x * dt;
        double ny = pos.y + vel.y * dt;
        double nz = pos.z + vel.z * dt;
        waiting = false;
        // Clearance is checked at the proposed horizontal position before anything moves.
        double need = clearance(level, nx, nz);
        if (Double.isNaN(need)) {
            waiting = true; // unloaded terrain ahead: hold position
            nx = pos.x;
            nz = pos.z;
            speed *= 0.5;
            need = clearance(level, nx, nz);
        }
        if (!Double.isNaN(need) && ny < need) {
            // A rise of more than 1.5 blocks in one tick cancels horizontal motion; smaller rises
            // are climbed.
            if (need - pos.y > 1.5) { // hard lock: the terrain wins
                nx = pos.x;
                nz = pos.z;
                speed *= 0.5;
            }
            // Vertical correction is capped at 1.5 blocks per tick so the ship steps up rather
            // than teleports.
            ny = Math.min(need, pos.y + 1.5);
        }
        // A short lookahead catches slopes before the hull meets them.
        double ahead = clearance(level, nx + vel.x * 1.0, nz + vel.z * 1.0);
        if (!Double.isNaN(ahead) && ny < ahead) ny = Math.min(ahead, ny + 0.6);
        // Never sink below the build floor.
        ny = Math.max(ny, level.getMinBuildHeight() + 2.0 - boundsMin.getY());
        pos.set(nx, ny, nz);
        return false;
    }

    /**
     * Landing: yaw and roll are rate-limited back to level while the ship
     * moves toward landTarget at a bounded speed. Returns true once level
     * and on target.
     */
    private boolean land(double dt) {
        throttle = 0.0;
        rollRate = 0.0;
        yawRate = 0.0;
        climb = 0.0;
        strafe = 0.0;
        speed = 0.0;
        double d = wrap(-yaw);
        // Yaw turns toward 0 by the shortest way at ALIGN_RATE degrees per second, snapping to 0
        // within one step.
        yaw = Math.abs(d) <= ALIGN_RATE * dt ? 0.0 : wrap(yaw + Math.signum(d) * ALIGN_RATE * dt);
        double dr = wrap(-roll);
        // Snap threshold uses MAX_ROLL_RATE × dt (6°) while each step moves ALIGN_RATE × 2 × dt
        // (also 6°), so both match.
        roll = Math.abs(dr) <= MAX_ROLL_RATE * dt ? 0.0 : wrap(roll + Math.signum(dr) * ALIGN_RATE * 2 * dt);

        Vector3d to = new Vector3d(landTarget).sub(pos);
        double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
        // Horizontal and descent speeds scale with distance, floored at
        // LAND_SPEED; the descent starts only once nearly over the target.
        double vs = clamp(horiz * 0.5, LAND_SPEED, 30.0) * dt;
        double vd = clamp(-to.y * 0.45, LAND_SPEED, 50.0) * dt;
        Vector3d move = new Vector3d();
        if (horiz > 1e-3) move.set(to.x, 0.0, to.z).mul(Math.min(1.0, vs / horiz));
        // Descent waits until within 2 blocks horizontally; climbing toward a higher target starts
        // at once, capped at 16 blocks/s.
        if (horiz < 2.0 || to.y > 0.0) {
            move.y = clamp(to.y, -vd, LAND_SPEED * dt * 2);
        }
        pos.add(move);
        vel.set(move).mul(1.0 / dt);
        // Landing completes only when level and within 0.05 blocks of the target.
        return yaw == 0.0 && roll == 0.0 && pos.distance(landTarget) < 0.05;
    }

    /**
     * The lowest pos.y at which the rotated hull footprint placed at world
     * (x,z) sits above the terrain heightmap. NaN = a probed chunk isn't
     * loaded.
     */
    public double clearance(ServerLevel level, double x, double z) {
        Quaterniond r = rot();
        double fx0 = boundsMin.getX() - 0.5, fx1 = boundsMax.getX() + 0.5;
        double fz0 = boundsMin.getZ() - 0.5, fz1 = boundsMax.getZ() + 0.5;
        double fy0 = boundsMin.getY() - 0.5, fy1 = boundsMax.getY() + 0.5;
        // Footprint probes roughly every 4 blocks, including both edges, so a 9-wide hull samples
        // 4 columns.
        int nx = Math.max(1, (int) Math.ceil((fx1 - fx0) / 4));
        int nz = Math.max(1, (int) Math.ceil((fz1 - fz0) / 4));
        int top = level.getMinBuildHeight();
        // Level flight probes the belly plane only; when banked, the roof
        // plane too, since either side can end up lowest.
        double[] planes = roll == 0.0
                ? new double[] { fy0 }
                : new double[] { fy0, fy1 };
        // Starts at 0, so the result never assumes the hull reaches above the local origin.
        double low = 0.0;
        for (double fy : planes) {
            for (int i = 0; i <= nx; i++) {
                for (int j = 0; j <= nz; j++) {
                    double lx = fx0 + (fx1 - fx0) * i / nx;
                    double lz = fz0 + (fz1 - fz0) * j / nz;
                    Vector3d p = r.transform(new Vector3d(lx, fy, lz));
                    int bx = (int) Math.floor(x + p.x);
                    int bz = (int) Math.floor(z + p.z);
                    // Any unloaded probe column makes the whole result NaN, which callers treat as
                    // hold position.
                    if (!level.hasChunk(bx >> 4, bz >> 4)) return Double.NaN;
                    top = Math.max(top, level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING, bx, bz));
                    low = Math.min(low, p.y);
                }
            }
        }
        // One block above the highest terrain, raised by how far the lowest hull probe sits below
        // the origin.
        return top + 1.0 - low;
    }

    private static double wrap(double deg) {
        // Maps any angle into [-180, 180); Java's % keeps the sign of the input.
        deg %= 360.0;
        if (deg >= 180.0) deg -= 360.0;
        if (deg < -180.0) deg += 360.0;
        return deg;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // ---- persistence ----

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("slot", slot);
        tag.putString("system", system);
        tag.putString("planet", planet);
        tag.putString("dim", dim);
        tag.putBoolean("shuttle", shuttle);
        tag.putIntArray("anchor", new int[] { anchor.getX(), anchor.getY(), anchor.getZ() });
        tag.putInt("forward", forward.get3DDataValue());
        tag.putIntArray("bmin", new int[] { boundsMin.getX(), boundsMin.getY(), boundsMin.getZ() });
        tag.putIntArray("bmax", new int[] { boundsMax.getX(), boundsMax.getY(), boundsMax.getZ() });
        tag.putDouble("px", pos.x);
        tag.putDouble("py", pos.y);
        tag.putDouble("pz", pos.z);
        tag.putDouble("yaw", yaw);
        tag.putDouble("roll", roll);
        tag.putString("mode", mode.name());
        tag.putIntArray("land_off", new int[] { landOff.getX(), landOff.getY(), landOff.getZ() });
        tag.putDouble("lx", landTarget.x);
        tag.putDouble("ly", landTarget.y);
        tag.putDouble("lz", landTarget.z);
        ListTag list = new ListTag();
        for (var en : crew.entrySet()) {
            CompoundTag cm = new CompoundTag();
            cm.putUUID("id", en.getKey());
            cm.putDouble("x", en.getValue().x);
            cm.putDouble("y", en.getValue().y);
            cm.putDouble("z", en.getValue().z);
            list.add(cm);
        }
        tag.put("crew", list);
        return tag;
    }

    public static AtmoShip load(CompoundTag tag) {
        Direction f = Direction.from3DDataValue(tag.getInt("forward"));
        // A vertical facing would break the horizontal heading math, so it falls back to north.
        if (f.getAxis().isVertical()) f = Direction.NORTH;
        AtmoShip ship = new AtmoShip(tag.getInt("slot"), tag.getString("system"),
                tag.getString("planet"), tag.getString("dim"), pos(tag.getIntArray("anchor")), f);
        ship.boundsMin = pos(tag.getIntArray("bmin"));
        ship.shuttle = tag.getBoolean("shuttle");
        ship.boundsMax = pos(tag.getIntArray("bmax"));
        ship.pos.set(tag.getDouble("px"), tag.getDouble("py"), tag.getDouble("pz"));
        ship.yaw = tag.getDouble("yaw");
        ship.roll = tag.getDouble("roll");
        // Unknown or missing mode names load as FLY instead of failing the whole save.
        try {
            ship.mode = Mode.valueOf(tag.getString("mode"));
        } catch (IllegalArgumentException e) {
            ship.mode = Mode.FLY;
        }
        ship.landOff = pos(tag.getIntArray("land_off"));
        ship.landTarget.set(tag.getDouble("lx"), tag.getDouble("ly"), tag.getDouble("lz"));
        ListTag list = tag.getList("crew", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag cm = list.getCompound(i);
            // Crew entries without an id are skipped.
            if (cm.hasUUID("id")) {
                ship.crew.put(cm.getUUID("id"),
                        new Vector3d(cm.getDouble("x"), cm.getDouble("y"), cm.getDouble("z")));
            }
        }
        return ship;
    }

    private static BlockPos pos(int[] a) {
        // Missing or malformed arrays load as the origin.
        return a.length == 3 ? new BlockPos(a[0], a[1], a[2]) : BlockPos.ZERO;
    }
}
