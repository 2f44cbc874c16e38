/*
 * Makes a one-per-stack, epic-rarity item. On the server it asks
 * SukunaYutaBossHandler.scheduleTearSummon to set up a summon at the user's block position,
 * passing the user's UUID. It then removes one item unless the player is in creative mode.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.item;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.SukunaYutaBossHandler;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 召唤道具。
 * 右键使用：通过 SukunaYutaBossHandler 在使用者当前位置安排召唤 boss。
 */
public class YutaTearItem extends Item {

	public YutaTearItem() {
		super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// The client returns early, so only the server schedules and one use schedules one summon.
		if (level.f_46443_)
			return InteractionResultHolder.m_19090_(player.m_21120_(hand));
		ItemStack stack = player.m_21120_(hand);
		// If the level is not a ServerLevel, no summon is scheduled, but the item is still
		// consumed below.
		if (level instanceof ServerLevel serverLevel)
			SukunaYutaBossHandler.scheduleTearSummon(serverLevel, player.m_20183_(), player.m_20148_());
		if (!player.m_7500_())
			stack.m_41774_(1);
		// There is no use duration, so the scheduling happens on the click itself; CONSUME returns
		// the shrunk stack.
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
		// Each tooltip line carries its own section-sign colour code.
		list.add(Component.m_237113_("\u00a7d\u53f2\u8bd7\u7ea7\u7269\u54c1"));
		list.add(Component.m_237113_("\u00a77\u53f3\u952e\u4f7f\u7528: 5 \u79d2\u540e\u5728\u5f53\u524d\u4f4d\u7f6e\u53ec\u5524\u4e24\u9762\u5bbf\u50a9\u00b4\u4e59\u9aa8\u5fe7\u592a"));
		list.add(Component.m_237113_("\u00a78\u4e24\u9762\u5bbf\u50a9\u00b4\u4e59\u9aa8\u5fe7\u592a\u4e0d\u4f1a\u5728\u91ce\u5916\u81ea\u7136\u5237\u65b0"));
	}
}
