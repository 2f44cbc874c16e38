/*
 * Block entity with no state or logic of its own; it only binds its position to the
 * SPEED_FORCE_DOMAIN_BE type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpeedForceDomainBlockEntity extends BlockEntity {
	public SpeedForceDomainBlockEntity(BlockPos pos, BlockState state) {
		// The raw BlockEntityType cast lets the supplier's value pass to the super constructor
		// whatever its generic type is.
		super((BlockEntityType) ModBlocks.SPEED_FORCE_DOMAIN_BE.get(), pos, state);
	}
}
