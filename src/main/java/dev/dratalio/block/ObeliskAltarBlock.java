/*
 * Handles clicks on an altar that hands out the obelisk key of the dimension it stands in. On the
 * server, keyIndex picks the key, and a zero index, a held quantum key or an already carried key
 * each end the click with a status message. Otherwise the key goes into the inventory or is
 * dropped, its fact is added to the codex data, and chat messages mark a first find, the first key
 * overall and the last one. On the client, animateTick draws ring particles only where the index
 * is non-zero.
 */
package dev.dratalio.block;

import com.mojang.serialization.MapCodec;

import dev.dratalio.codex.CodexTracker;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.Planets;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The key altar. It hands out the key of the obelisk belonging to the
 * dimension it stands in; where the dimension has no obelisk it stays dormant.
 * Players already carrying that key or holding the quantum key get nothing.
 */
public class ObeliskAltarBlock extends Block implements EntityBlock {
    public static final MapCodec<ObeliskAltarBlock> CODEC = simpleCodec(ObeliskAltarBlock::new);

    // Base, pillar and top plate.
    private static final VoxelShape SHAPE = Shapes.or(
            box(1, 0, 1, 15, 3, 15),
            box(4, 3, 4, 12, 10, 12),
            box(2, 10, 2, 14, 13, 14));

    public ObeliskAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ObeliskAltarBlockEntity(pos, state);
    }

    /**
     * The index of the obelisk keyed by altars in this level, or {@code 0}
     * where the dimension has no obelisk.
     */
    public static int keyIndex(Level level) {
        // A null lookup maps to zero, which both useWithoutItem and animateTick treat as a dormant
        // altar.
        ObeliskDef obelisk = Planets.obeliskIn(level.dimension());
        return obelisk == null ? 0 : obelisk.index();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; all item, codex and message work happens on the server,
        // and the ServerPlayer cast comes after this check.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        ServerPlayer sp = (ServerPlayer) player;

        int index = keyIndex(level);
        if (index == 0) {
            sp.displayClientMessage(Component.translatable("message.dratalio.altar.dormant"), true);
            return InteractionResult.CONSUME;
        }
        // A player holding the quantum key receives no single keys.
        if (Obelisks.hasQuantumKey(sp)) {
            sp.displayClientMessage(Component.translatable("message.dratalio.altar.quantum"), true);
            return InteractionResult.CONSUME;
        }
        // This check runs after the quantum-key check, so a player who has both sees only the
        // quantum message.
        if (Obelisks.carries(sp, index)) {
            sp.displayClientMessage(Component.translatable("message.dratalio.altar.carried",
                    Obelisks.numeral(index)), true);
            return InteractionResult.CONSUME;
        }
        // This is read before the key fact is added below; after the add it would always be true
        // and the first-find branch could never run.
        boolean first = !Obelisks.found(CodexTracker.data(sp).facts(), index);
        // Give the key, dropping it if the inventory is full.
        ItemStack key = new ItemStack(Obelisks.keyItem(index));
        // Inventory.add returns false when the stack does not fit, and dropping the key then keeps
        // it from being lost.
        if (!sp.getInventory().add(key)) sp.drop(key, false);
        // A null player argument makes the sound audible to every nearby player, including the one
        // who clicked.
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.2f, 0.7f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.5f, 0.6f);
        if (level instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.4, pos.getZ() + 0.5,
                    40, 0.3, 0.5, 0.3, 0.08);
        }

        // Record the key in the Codex; the first find gets the full announcement.
        CodexTracker.data(sp).add(Obelisks.keyFact(index));
        // These calls come after the add, so both work on data that already holds the new key
        // fact.
        CodexTracker.discover(sp);
        CodexTracker.sync(sp, false);
        if (first) {
            // The count is taken after the add, so it includes this key: the first key overall
            // gives found == 1, and the last gives found == KEY_COUNT.
            int found = Obelisks.foundCount(CodexTracker.data(sp).facts());
            sp.displayClientMessage(Component.translatable("message.dratalio.altar.key",
                            Obelisks.numeral(index), found, Obelisks.KEY_COUNT)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            if (found == 1) {
                sp.displayClientMessage(Component.translatable("message.dratalio.altar.first",
                        8).withStyle(ChatFormatting.GRAY), false);
            } else if (found == Obelisks.KEY_COUNT) {
                sp.displayClientMessage(Component.translatable("message.dratalio.altar.all")
                        .withStyle(ChatFormatting.GOLD), false);
            }
        } else {
            // A repeat find shows only a short action-bar message (overlay flag true) instead of
            // the chat lines above.
            sp.displayClientMessage(Component.translatable("message.dratalio.altar.again",
                    Obelisks.numeral(index)), true);
        }
        // Every server path consumes the click, whether or not a key was given.
        return InteractionResult.CONSUME;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A dormant altar shows no particles; otherwise nextInt(3) lets through about one call in
        // three.
        if (keyIndex(level) == 0) return;
        // Occasional particles rising in a ring around an active altar.
        if (random.nextInt(3) != 0) return;
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Cos and sin of a random angle place each particle on a 0.45-block circle around the
        // block centre, 0.9 above its base, rising at 0.03 to 0.06 per tick.
        level.addParticle(ParticleTypes.END_ROD,
                pos.getX() + 0.5 + Math.cos(angle) * 0.45, pos.getY() + 0.9,
                pos.getZ() + 0.5 + Math.sin(angle) * 0.45,
                0.0, 0.03 + random.nextDouble() * 0.03, 0.0);
    }
}
