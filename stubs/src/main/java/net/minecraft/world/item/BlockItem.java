// Stand-in for net.minecraft.world.item.BlockItem (Minecraft 1.21.1): the item of a block. Using it on
// a block places the block where it can survive (the clicked spot when replaceable, else next to the
// clicked face), posts BlockEvent.EntityPlaceEvent (cancelling puts the old block back), then setPlacedBy and
// takes one from the stack.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        // Only canSurvive is checked here. Minecraft also refuses a block whose collision shape
        // would overlap an entity.
        if (state == null || !state.canSurvive(context.getLevel(), context.getClickedPos())) {
            return InteractionResult.FAIL;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockState old = level.getBlockState(pos);
        BlockState against = level.getBlockState(pos.relative(context.getClickedFace().getOpposite()));
        if (!level.setBlock(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        if (player != null && !level.isClientSide) {
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(level, pos, state, against, player);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                level.setBlock(pos, old, 11);
                return InteractionResult.FAIL;
            }
        }
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, stack);
        // Neither the place sound nor the game event that Minecraft's place gives happens here.
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
