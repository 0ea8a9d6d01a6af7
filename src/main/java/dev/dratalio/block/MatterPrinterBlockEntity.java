package dev.dratalio.block;

import dev.dratalio.Renames;
import dev.dratalio.print.PrintRecipes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Matter Printer — holds one in-progress print: the blueprint, the base
 * item, and the game-time window it completes in.
 */
public class MatterPrinterBlockEntity extends BlockEntity {
    private String blueprint = "";
    private ItemStack base = ItemStack.EMPTY;
    private long start;
    private int duration;
    private boolean paid;
    private boolean online;

    /** Game time of the last effect (not persisted). */
    public long lastFx;

    public MatterPrinterBlockEntity(BlockPos pos, BlockState state) {
        super(DratalioBlocks.MATTER_PRINTER_ENTITY.get(), pos, state);
    }

    public PrintRecipes.Blueprint blueprint() {
        // An empty id means no print; an id PrintRecipes does not resolve also counts as not busy.
        return blueprint.isEmpty() ? null : PrintRecipes.byId(blueprint);
    }

    public boolean busy() {
        return blueprint() != null;
    }

    public boolean paid() {
        return paid;
    }

    public boolean online() {
        return online;
    }

    /** Progress in [0,1] at the given game time. */
    public float progress(double time) {
        // A zero or negative duration would divide by zero, so progress reports 0 instead.
        if (!busy() || duration <= 0) return 0f;
        // Clamped to [0,1]. Example: start 100, duration 200, time 200 gives 0.5.
        return (float) Math.max(0.0, Math.min(1.0, (time - start) / duration));
    }

    /** Whether the current print has finished at the given game time. */
    public boolean ready(long time) {
        // Finished once time reaches start + duration; with start 100 and duration 200, at tick
        // 300.
        return busy() && time >= start + duration;
    }

    /** Remaining ticks at the given game time. */
    public int remaining(long time) {
        // Never negative; a finished print reports 0.
        return busy() ? (int) Math.max(0, start + duration - time) : 0;
    }

    /** Sets the online flag and syncs it to clients when it changes. */
    public void setOnline(boolean online) {
        if (this.online != online) {
            this.online = online;
            sync();
        }
    }

    public ItemStack base() {
        return base;
    }

    /** Starts a print job; {@code paid} records whether its cost was paid. */
    public void begin(String blueprint, long start, int duration, boolean paid, ItemStack base) {
        this.base = base;
        this.blueprint = blueprint;
        this.start = start;
        this.duration = duration;
        this.paid = paid;
        sync();
    }

    /** Clears the current print job. */
    public void clear() {
        this.blueprint = "";
        this.base = ItemStack.EMPTY;
        this.start = 0L;
        this.duration = 0;
        this.paid = false;
        sync();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("blueprint", blueprint);
        tag.putLong("start", start);
        tag.putInt("duration", duration);
        tag.putBoolean("paid", paid);
        tag.putBoolean("online", online);
        if (!base.isEmpty()) {
            // An empty base is not written; load treats a missing key as ItemStack.EMPTY.
            tag.put("base", base.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Stored blueprint ids pass through Renames before use.
        this.blueprint = Renames.blueprint(tag.getString("blueprint"));
        this.start = tag.getLong("start");
        this.duration = tag.getInt("duration");
        this.paid = tag.getBoolean("paid");
        this.online = tag.getBoolean("online");
        this.base = tag.contains("base")
                ? ItemStack.parseOptional(registries, tag.getCompound("base"))
                : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The whole saved state, base item included, is sent to clients.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
