/*
 * This is a JujutsuBarrierBase block that is also an EntityBlock, and it creates a
 * SpeedForceDomainBlockEntity at each position. Every other behaviour comes from
 * JujutsuBarrierBase and the given Properties.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import net.mcreator.jujutsucraft.JujutsuBarrierBase;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SpeedForceDomainBlock extends JujutsuBarrierBase implements EntityBlock {
	public SpeedForceDomainBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new SpeedForceDomainBlockEntity(pos, state);
	}
}
