/*
 * Adds an integer VARIANT state property, 0 to 11, to a bush-type block. The constructor sets 0 as
 * the default state, and the state-definition hook registers the property. Both must use the same
 * VARIANT, or the default state would name a property the block does not have.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Flower counterpart of LifePraiseGrassBlock; VARIANT picks one of its 12 looks (0..11).
 */
public class LifePraiseFlowerBlock extends BushBlock {
	public static final IntegerProperty VARIANT = IntegerProperty.m_61631_("variant", 0, 11);

	public LifePraiseFlowerBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default state is variant 0. Any other look needs a state built with a different
		// VARIANT value.
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(VARIANT, 0));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(VARIANT);
	}
}
