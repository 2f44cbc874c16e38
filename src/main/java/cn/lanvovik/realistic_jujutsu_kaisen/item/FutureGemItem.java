/*
 * Right-clicking this item creates a YujiDaburaEntity from ModEntities.YUJI_DABURA, places it on
 * the player, and adds it to the ServerLevel. The stack is then shrunk. It follows the same steps
 * as ExtinctionGemItem, and only the entity type and tooltip text differ.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;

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
 * 未来宝石 · Future Gem — Calls forth Yuji Itadori (虎杖悠仁).
 */
public class FutureGemItem extends Item {

	public FutureGemItem() {
		super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// When f_46443_ is set, the method returns at once, so neither spawning nor shrinking
		// happens in that branch.
		if (level.f_46443_) return InteractionResultHolder.m_19090_(player.m_21120_(hand));

		ItemStack stack = player.m_21120_(hand);
		if (level instanceof ServerLevel serverLevel) {
			// If creation yields null, nothing is added to the level, yet the shrink below still
			// runs.
			YujiDaburaEntity yuji = ModEntities.YUJI_DABURA.get().m_20615_(serverLevel);
			if (yuji != null) {
				// The entity copies the player's coordinates and both rotation values before
				// m_7967_ adds it.
				yuji.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
					player.m_146908_(), player.m_146909_());
				serverLevel.m_7967_(yuji);
			}
		}

		// One item is spent per use unless m_7500_ returns true.
		if (!player.m_7500_()) {
			stack.m_41774_(1);
		}
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag tooltipFlag) {
		list.add(Component.m_237113_("\u00a7d史诗级物品"));
		list.add(Component.m_237113_("\u00a7f\u00a76白橙两色未来宝石"));
		list.add(Component.m_237113_("\u00a77右键使用: 召唤虎杖悠仁（达布拉受肉体）"));
		list.add(Component.m_237113_("\u00a78由第三只眼 + 虎杖手指合成"));
	}
}
