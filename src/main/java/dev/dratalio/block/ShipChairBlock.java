/*
 * Defines a chair block that turns to face the player who places it and rotates its
 * seat-plus-backrest outline to match. When a player uses it with an empty hand, it spawns a
 * SeatEntity at its center for them to ride. Facing is the only state property. Both the shape
 * lookup and the seating read it, so the backrest, the seat's yaw and the rider's yaw all agree.
 */
package dev.dratalio.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ShipChairBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<ShipChairBlock> CODEC = simpleCodec(ShipChairBlock::new);

    /**
     * Shapes are in sixteenths of a block. The seat spans 2–14 on x and z and 0–8 in height. Each
     * backrest is a 2-pixel slab rising from 8 to 20, so it sticks out 4 pixels above the block.
     */
    private static final VoxelShape SEAT = Block.box(2, 0, 2, 14, 8, 14);
    /**
     * The backrest sits on the side opposite the facing. A north-facing chair has its back at z
     * 12–14, which is its south edge.
     */
    private static final VoxelShape NORTH = Shapes.or(SEAT, Block.box(2, 8, 12, 14, 20, 14));
    private static final VoxelShape SOUTH = Shapes.or(SEAT, Block.box(2, 8, 2, 14, 20, 4));
    private static final VoxelShape EAST = Shapes.or(SEAT, Block.box(2, 8, 2, 4, 20, 14));
    private static final VoxelShape WEST = Shapes.or(SEAT, Block.box(12, 8, 2, 14, 20, 14));

    public ShipChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the reverse of the placer's look direction. A player looking north places a
        // chair facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            // FACING only holds horizontal values, so in practice default covers NORTH alone.
            default -> NORTH;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Returning PASS hands the click on to other handling when the player is sneaking or
        // already riding something.
        if (player.isPassenger() || player.isShiftKeyDown()) return InteractionResult.PASS;
        // The client only reports success; the seat entity is created on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // If a seat entity already exists inside this block's unit box, no second one is spawned
        // and nobody is mounted.
        if (!level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty()) return InteractionResult.CONSUME;

        SeatEntity seat = new SeatEntity(ShipChairs.SEAT.get(), level);
        // The seat is centered on x and z at the block's floor height.
        seat.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        seat.setYRot(state.getValue(FACING).toYRot());
        level.addFreshEntity(seat);
        player.startRiding(seat);
        // Once seated, the rider's yaw is matched to the chair's facing.
        player.setYRot(state.getValue(FACING).toYRot());
        return InteractionResult.CONSUME;
    }
}
