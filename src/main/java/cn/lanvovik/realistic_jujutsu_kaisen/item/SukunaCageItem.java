/*
 * Item used on an entity that accepts only a SukunaEntity target. Where f_46443_ is false, the
 * target gets a weakness effect and three persistent-data entries: the m_46467_ value of its level
 * as the start, an active flag, and the amplifier 30. The stack is shrunk unless m_7500_ is set.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import java.util.List;

import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 两面宿傩专用的囚禁道具。右键两面宿傩（SukunaEntity）使用：
 * 施加虚弱效果，并在其持久化数据中记录开始时间、激活标记与目标减幅级数。
 *
 * <p>本物品对其它目标使用直接 FAIL。</p>
 */
public class SukunaCageItem extends Item {

	/**
	 * At 20 ticks per second, 12000 ticks is 600 seconds, matching the 600s in the tooltip.
	 */
	private static final int WEAKNESS_DURATION_TICKS = 12000;
	private static final int UNSTABLE_DURATION_TICKS = 12000;
	/**
	 * Stored as rjjk_sukuna_cage_target_amp; an amplifier of 30 displays as level 31, the number
	 * the tooltip shows.
	 */
	private static final int REDUCED_STRENGTH_AMP = 30;

	public SukunaCageItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
	                                              InteractionHand hand) {
		// CONSUME is returned on the f_46443_ side before the target check, so non-Sukuna targets
		// get FAIL only on the other side.
		if (player.m_9236_().f_46443_) return InteractionResult.CONSUME;
		if (!(target instanceof SukunaEntity)) return InteractionResult.FAIL;

		// Amplifier 1 is weakness level 2, as the tooltip states.
		target.m_147215_(new MobEffectInstance(MobEffects.f_19613_, WEAKNESS_DURATION_TICKS, 1, false, true), null);
		var pd = target.getPersistentData();
		// Using the cage again on an already caged target overwrites all three entries, so the
		// start value is reset to the current one.
		pd.m_128356_("rjjk_sukuna_cage_start_tick", target.m_9236_().m_46467_());
		pd.m_128379_("rjjk_sukuna_cage_active", true);
		pd.m_128405_("rjjk_sukuna_cage_target_amp", REDUCED_STRENGTH_AMP);

		if (!player.m_7500_()) stack.m_41774_(1);
		return InteractionResult.SUCCESS;
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
		list.add(Component.m_237113_("§7右鍵兩面宿儺使用"));
		list.add(Component.m_237113_("§c降低力量至31級 + 虛弱2級持續600s"));
		list.add(Component.m_237113_("§c10分鐘內血量降至800、護甲降至25"));
		list.add(Component.m_237113_("§8只對兩面宿儺有效"));
	}
}
