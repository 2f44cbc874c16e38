/*
 * Right-clicking this item creates a SukunaGojoEntity from ModEntities.SUKUNA_GOJO, puts it at the
 * player's coordinates and rotation, and adds it to the ServerLevel. The stack is then shrunk. All
 * of this happens inside m_7203_ itself, with no timed use.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;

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
 * 灭绝宝石 · Extinction Gem — Calls forth Ryōmen Sukuna (两面宿傩).
 */
public class ExtinctionGemItem extends Item {

	public ExtinctionGemItem() {
		// There is no use-duration override. The summon fires on the click, not after holding.
		super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// This return comes before any shrink, so this branch spends nothing.
		if (level.f_46443_) return InteractionResultHolder.m_19090_(player.m_21120_(hand));

		ItemStack stack = player.m_21120_(hand);
		if (level instanceof ServerLevel serverLevel) {
			// A null entity is skipped. In that case nothing spawns, but the stack below is still
			// shrunk.
			SukunaGojoEntity sukuna = ModEntities.SUKUNA_GOJO.get().m_20615_(serverLevel);
			if (sukuna != null) {
				// The entity takes the player's three coordinates and two rotation values, so it
				// starts on the player's spot.
				sukuna.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
					player.m_146908_(), player.m_146909_());
				serverLevel.m_7967_(sukuna);
			}
		}

		// The stack is shrunk only when m_7500_ is false.
		if (!player.m_7500_()) {
			stack.m_41774_(1);
		}
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag tooltipFlag) {
		list.add(Component.m_237113_("\u00a7d史诗级物品"));
		list.add(Component.m_237113_("\u00a7b\u00a7c红蓝两色灭绝宝石"));
		list.add(Component.m_237113_("\u00a77右键使用: 召唤两面宿傩（五条悟受肉体）"));
		list.add(Component.m_237113_("\u00a78由寄宿之指 + 苍蓝之瞳合成"));
	}
}
