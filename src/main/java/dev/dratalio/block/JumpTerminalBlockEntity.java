package dev.dratalio.block;

import dev.dratalio.jump.JumpDrive;
import dev.dratalio.jump.ShipLife;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The jump terminal: target, drive cells, heat and charge phase, the last ship
 * scan with its capacity limits, installed modules and the ship plan.
 *
 * The plan is stored as offsets relative to the panel. It is kept out of the
 * regular client sync; clients only receive whether a plan exists and its size.
 */
public class JumpTerminalBlockEntity extends BlockEntity {
    /** Maximum number of drive cells in one panel. */
    public static final int MAX_CELLS = 16;
    /** Heat decay per game tick. */
    public static final double COOLING = 0.05;

    public enum Phase {
        /** Idle, no jump in progress. */
        IDLE,
        /** Drive charging. */
        CHARGING,
        /** Translight travel. */
        TRANSLIGHT
    }

    /** Result of the last ship scan. */
    public enum ShipState {
        /** Not scanned yet. */
        UNKNOWN,
        /** Ship fits the panel's limits. */
        OK,
        /** Too many blocks. */
        TOO_MANY,
        /** Ship exceeds the size limits. */
        TOO_LARGE
    }

    private String target = "";
    private int cells;
    private double heat;
    private long heatTime;
    private Phase phase = Phase.IDLE;
    private int shipBlocks;
    private ShipState shipState = ShipState.UNKNOWN;
    /** Volume of the installed hull. */
    private int hullVolume;
    /**
     * The ship plan as offsets from the panel position.
     * Null = no plan saved yet.
     */
    private LinkedHashSet<Long> plan;
    /** Whether the plan is being edited. */
    private boolean editing;
    /** Client mirror of plan != null (the update packet strips the plan; see below). */
    private boolean planned;
    /** The saved plan's block count, synced with the flag. */
    private int planSize;
    /** Stable identity of this panel's ship, created on first request. */
    private UUID shipId;
    /** Whether a quantum key is installed. */
    private boolean quantumKey;
    /** Game time at which the quantum key's error window ends. */
    private long quantumErrorEnd;
    /** Whether the radar module is installed. */
    private boolean radarModule;
    /** Whether the colour module is installed. */
    private boolean colorModule;
    /** Console theme, one of {@link #PALETTES}. */
    private String palette = PALETTES.get(0);

    /** The available console themes. */
    public static final List<String> PALETTES = List.of(
            "night", "ink", "graphite", "umber", "olive", "stone", "wine");
    /** Ship capacity limits. */
    private int limitLength;
    private int limitWidth;
    private int limitHeight;

    public JumpTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(DratalioBlocks.JUMP_TERMINAL_ENTITY.get(), pos, state);
    }

    public String target() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target == null ? "" : target;
        sync();
    }

    public int cells() {
        return cells;
    }

    public void setCells(int cells) {
        // Clamps into 0..MAX_CELLS; 20 becomes 16 and -3 becomes 0.
        this.cells = Math.max(0, Math.min(MAX_CELLS, cells));
        sync();
    }

    /** Current heat after continuous cooling since the last heat change. */
    public double heat() {
        long now = level == null ? heatTime : level.getGameTime();
        // Cooling is applied lazily from the stored heat and its timestamp, never below zero.
        // Example: heat 10 set 100 ticks ago gives 10 - 100*0.05 = 5.
        return Math.max(0.0, heat - (now - heatTime) * COOLING);
    }

    public void addHeat(double amount) {
        // Heat is first brought to its cooled value, then raised and capped at 100, and the
        // timestamp reset, so earlier cooling is not applied twice.
        heat = Math.min(100.0, heat() + amount);
        heatTime = level == null ? 0L : level.getGameTime();
        sync();
    }

    public Phase phase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
        sync();
    }

    // ---- last ship scan ------------------------------------------------------

    public int shipBlocks() {
        return shipBlocks;
    }

    public ShipState shipState() {
        return shipState;
    }

    public void setShip(int blocks, ShipState state) {
        // An unchanged scan result skips sync, so repeated scans don't resend block updates.
        if (blocks == shipBlocks && state == shipState) return;
        this.shipBlocks = blocks;
        this.shipState = state;
        sync();
    }

    // ---- ship capacity limits --------------------------------------------------

    public int limitLength() { return limitLength; }

    public int limitWidth() { return limitWidth; }

    public int limitHeight() { return limitHeight; }

    public void setLimits(int length, int width, int height) {
        if (length == limitLength && width == limitWidth && height == limitHeight) return;
        this.limitLength = length;
        this.limitWidth = width;
        this.limitHeight = height;
        sync();
    }

    // ---- hull ------------------------------------------------------------------

    public int hullVolume() {
        return hullVolume;
    }

    public void setHull(int volume) {
        if (volume == hullVolume) return;
        this.hullVolume = volume;
        sync();
    }

    /** A quantum key is installed — its error window ends at {@link #quantumErrorEnd}. */
    public boolean quantumKey() {
        return quantumKey;
    }

    public long quantumErrorEnd() {
        return quantumErrorEnd;
    }

    /** Installs the key with its error window end ({@code errorEnd}, game time). */
    public void insertQuantumKey(long errorEnd) {
        this.quantumKey = true;
        this.quantumErrorEnd = errorEnd;
        sync();
    }

    public boolean radarModule() {
        return radarModule;
    }

    /** Installs the radar module. */
    public void installRadarModule() {
        this.radarModule = true;
        sync();
    }

    public boolean colorModule() {
        return colorModule;
    }

    /** Installs the colour module. */
    public void installColorModule() {
        this.colorModule = true;
        sync();
    }

    public String palette() {
        return palette;
    }

    /** Sets the theme; unknown ids are ignored. */
    public void setPalette(String id) {
        if (!PALETTES.contains(id)) return;
        this.palette = id;
        sync();
    }

    /** This panel's ship identity, created on first request. */
    public UUID shipId() {
        if (shipId == null) {
            shipId = UUID.randomUUID();
            setChanged();
        }
        return shipId;
    }

    /** This panel's ship identity, or null if none was created yet. */
    public UUID shipIdOrNull() {
        return shipId;
    }

    public boolean hasPlan() {
        // On the server only the real plan counts; the client has no plan (the update tag strips
        // it) and relies on the synced flag.
        return plan != null || level != null && level.isClientSide && planned;
    }

    public boolean editing() {
        return editing;
    }

    /** Planned block count; on the client, the synced size. */
    public int planSize() {
        // On the client plan is null, so the synced planSize is returned instead.
        return plan != null ? plan.size() : planSize;
    }

    /** The plan as absolute positions (client-side always empty: the packet strips it). */
    public List<BlockPos> planBlocks() {
        List<BlockPos> out = new ArrayList<>();
        if (plan != null) {
            for (long offset : plan) {
                // Offsets are stored relative to the panel, so the plan follows the panel if it
                // moves; each offset is re-added to the current position.
                out.add(worldPosition.offset(BlockPos.of(offset)));
            }
        }
        return out;
    }

    /** Whether an absolute position is in the plan. */
    public boolean planContains(BlockPos pos) {
        // Null plan means nothing is contained.
        return plan != null && plan.contains(pos.subtract(worldPosition).asLong());
    }

    /** Replaces the plan with the given blocks; the panel itself is always included. */
    public void setPlan(Collection<BlockPos> blocks) {
        plan = new LinkedHashSet<>();
        // Offset zero is the panel itself, added first so it leads the insertion order and is
        // always present.
        plan.add(BlockPos.ZERO.asLong());
        for (BlockPos p : blocks) {
            plan.add(p.subtract(worldPosition).asLong());
        }
        sync();
    }

    /**
     * Adds or removes a single block from the plan; the panel block itself
     * can't be toggled. Returns whether the plan changed.
     */
    public boolean setInPlan(BlockPos pos, boolean in) {
        // No plan means nothing to toggle, and the panel's own offset can never be removed or
        // re-added here.
        if (plan == null || pos.equals(worldPosition)) return false;
        long r = pos.subtract(worldPosition).asLong();
        // Set add/remove report whether anything changed, so duplicates and absent blocks don't
        // trigger a sync.
        boolean changed = in ? plan.add(r) : plan.remove(r);
        if (changed) sync();
        return changed;
    }

    /** The plan editing flag. */
    public void setEditing(boolean editing) {
        this.editing = editing;
        sync();
    }

    /** Copies target, cells and heat from another panel and resets the phase to IDLE. */
    public void copyFrom(String target, int cells, double heat) {
        // Unlike setCells and setTarget, these values are taken as given, without clamping or null
        // replacement.
        this.target = target;
        this.cells = cells;
        this.heat = heat;
        // Restarts the cooling clock at copy time, so the copied heat is treated as current.
        this.heatTime = level == null ? 0L : level.getGameTime();
        this.phase = Phase.IDLE;
        sync();
    }

    // ---- keeping the drive alive --------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // Tracking runs only on the server; setRemoved is the matching untrack.
            ShipLife.track(server, worldPosition);
        }
        // A phase left over from before a reload falls back to IDLE when the
        // drive is no longer active.
        if (level != null && !level.isClientSide
                && phase != Phase.IDLE
                && !JumpDrive.isActive(level, worldPosition)) {
            // Only the persisted state is corrected here; setChanged without sync, as clients load
            // the same corrected value.
            phase = Phase.IDLE;
            setChanged();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            ShipLife.untrack(level, worldPosition);
        }
    }

    /**
     * Marks the entity dirty for saving and, on the server, pushes an update packet to clients
     * with block-update flags 3.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // ---- persistence ----------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        nbt.putString("target", target);
        nbt.putInt("cells", cells);
        // Raw heat is saved with its timestamp, not the cooled value, so cooling resumes correctly
        // after loading.
        nbt.putDouble("heat", heat);
        nbt.putLong("heat_time", heatTime);
        nbt.putString("phase", phase.name());
        nbt.putInt("ship_blocks", shipBlocks);
        nbt.putString("ship_state", shipState.name());
        nbt.putInt("limit_length", limitLength);
        nbt.putInt("limit_width", limitWidth);
        nbt.putInt("limit_height", limitHeight);
        nbt.putInt("hull", hullVolume);
        if (plan != null) {
            long[] arr = new long[plan.size()];
            int i = 0;
            for (long offset : plan) arr[i++] = offset;
            nbt.putLongArray("plan", arr);
        }
        nbt.putBoolean("editing", editing);
        // Absent optional keys read back as false on load, so only true values are written.
        if (radarModule) nbt.putBoolean("radar_module", true);
        if (colorModule) nbt.putBoolean("color_module", true);
        nbt.putString("palette", palette);
        if (shipId != null) nbt.putUUID("ship_id", shipId);
        if (quantumKey) {
            nbt.putBoolean("quantum_key", true);
            nbt.putLong("quantum_error_end", quantumErrorEnd);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        target = nbt.getString("target");
        cells = nbt.getInt("cells");
        heat = nbt.getDouble("heat");
        heatTime = nbt.getLong("heat_time");
        try {
            // An unknown or missing phase name falls back to IDLE rather than failing the load.
            phase = Phase.valueOf(nbt.getString("phase"));
        } catch (IllegalArgumentException e) {
            phase = Phase.IDLE;
        }
        shipBlocks = nbt.getInt("ship_blocks");
        limitLength = nbt.getInt("limit_length");
        limitWidth = nbt.getInt("limit_width");
        limitHeight = nbt.getInt("limit_height");
        try {
            // An unknown or missing scan state falls back to UNKNOWN.
            shipState = ShipState.valueOf(nbt.getString("ship_state"));
        } catch (IllegalArgumentException e) {
            shipState = ShipState.UNKNOWN;
        }
        hullVolume = nbt.getInt("hull");
        editing = nbt.getBoolean("editing");
        radarModule = nbt.getBoolean("radar_module");
        colorModule = nbt.getBoolean("color_module");
        // A palette id not in PALETTES, including a missing one, falls back to the first theme.
        palette = PALETTES.contains(nbt.getString("palette")) ? nbt.getString("palette") : PALETTES.get(0);
        shipId = nbt.hasUUID("ship_id") ? nbt.getUUID("ship_id") : null;
        quantumKey = nbt.getBoolean("quantum_key");
        quantumErrorEnd = nbt.getLong("quantum_error_end");
        // A server save carries the plan array; a client update tag carries only has_plan and
        // plan_size instead.
        if (nbt.contains("plan")) {
            LinkedHashSet<Long> loaded = new LinkedHashSet<>();
            for (long offset : nbt.getLongArray("plan")) loaded.add(offset);
            plan = loaded;
            planned = true;
            planSize = loaded.size();
        } else {
            plan = null;
            planned = nbt.getBoolean("has_plan");
            planSize = nbt.getInt("plan_size");
        }
    }

    // ---- client sync ----------------------------------------------------------

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the full save so clients see every other field.
        CompoundTag tag = saveWithoutMetadata(registries);
        // The plan itself is not sent with block-entity updates; clients only
        // get whether one exists and its size.
        tag.remove("plan");
        tag.putBoolean("has_plan", plan != null);
        tag.putInt("plan_size", plan != null ? plan.size() : 0);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
