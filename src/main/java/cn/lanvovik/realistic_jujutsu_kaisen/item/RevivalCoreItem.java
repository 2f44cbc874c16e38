/*
 * Item that places a block, obtained through coreBlock, into the space above a clicked block, and
 * only when the clicked face is UP. m_6225_ checks the face, the target state and the supplier's
 * result in that order, and returns SUCCESS early on the f_46443_ side. On the other side it sets
 * the block's default state, plays its sound and shrinks the stack unless m_7500_ is set.
 * description and hint become the two tooltip lines.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/** 核心物品：右键方块顶面时在其上方放置对应的核心方块。 */
public class RevivalCoreItem extends Item {

	/**
	 * Resolved on each use rather than at construction; a null result makes the use PASS.
	 */
	private final Supplier<Block> coreBlock;
	private final String description;
	private final String hint;

	public RevivalCoreItem(Properties properties, Supplier<Block> coreBlock, String description, String hint) {
		super(properties);
		this.coreBlock = coreBlock;
		this.description = description;
		this.hint = hint;
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		Level level = context.m_43725_();
		if (context.m_43719_() != Direction.UP) return InteractionResult.PASS;

		BlockPos placePos = context.m_8083_().m_7494_();
		BlockState existing = level.m_8055_(placePos);
		// PASS when the target's state fails m_247087_ while its fluid state satisfies m_76178_;
		// every other combination proceeds to placement.
		if (!existing.m_247087_() && existing.m_60819_().m_76178_()) {
			return InteractionResult.PASS;
		}

		Block block = coreBlock.get();
		if (block == null) return InteractionResult.PASS;
		// Reports SUCCESS on the f_46443_ side without changing the level; the real placement
		// happens only on the other side, which returns CONSUME.
		if (level.f_46443_) return InteractionResult.SUCCESS;

		// Flag 3 is the block-update bit plus the client-notify bit (1 | 2).
		level.m_7731_(placePos, block.m_49966_(), 3);
		SoundType st = block.m_49966_().m_60827_();
		// Volume and pitch derive from the sound type: m_56773_ 1.0 and m_56774_ 1.0 give volume
		// (1.0 + 1.0) / 2 = 1.0 and pitch 0.8.
		level.m_5594_(null, placePos, st.m_56777_(), SoundSource.BLOCKS, (st.m_56773_() + 1.0F) / 2.0F, st.m_56774_() * 0.8F);
		// A null m_43723_ leaves the stack untouched.
		if (context.m_43723_() != null && !context.m_43723_().m_7500_()) {
			context.m_43722_().m_41774_(1);
		}
		return InteractionResult.CONSUME;
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237113_("§7" + description));
		tooltip.add(Component.m_237113_("§8" + hint));
	}
}
