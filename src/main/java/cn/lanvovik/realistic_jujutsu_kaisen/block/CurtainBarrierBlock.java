/*
 * Plain block with no behaviour of its own; everything comes from the Properties passed in.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class CurtainBarrierBlock extends Block {
	public CurtainBarrierBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
