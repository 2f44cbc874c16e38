/*
 * Plant block that adds nothing to BushBlock; it behaves as BushBlock with the given Properties.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class LifePraiseGrassBlock extends BushBlock {
	public LifePraiseGrassBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
