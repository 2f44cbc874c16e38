/*
 * Gives an eaten item that only works for players whose active technique is exactly 12. m_7203_
 * tests isEligible before m_6672_, so refused players get a message and no timed use. When the use
 * ends, m_5922_ calls CursedCannonStoneHandler.applyStone and shrinks the stack. isEligible reads
 * the jujutsucraft player-variables capability and picks which technique field counts as active.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedCannonStoneHandler;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * 咒炮石 · Cursed Cannon Stone — eaten by holding right-click; only players
 * whose active technique is 石流龙术式 (technique 12) can use it. Eating it
 * applies the stone via CursedCannonStoneHandler.
 */
public class CursedCannonStoneItem extends Item {

	private static final int USE_DURATION = 32;
	/**
	 * A double, because isEligible compares it with ==, and the technique fields it reads are
	 * doubles. Only an exact 12.0 matches.
	 */
	public static final double TECHNIQUE_ISHIGORI = 12.0;

	public CursedCannonStoneItem() {
		super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public int m_8105_(ItemStack stack) { return USE_DURATION; }

	@Override
	public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// Eligibility is read again on every use. The stone keeps no record of it.
		if (!isEligible(player)) {
			if (!level.f_46443_) {
				player.m_5661_(Component.m_237113_(
					"\u00a7c只有选择了石流龙术式，吃下这颗咒炮石才有效！"), true);
			}
			return InteractionResultHolder.m_19100_(player.m_21120_(hand));
		}
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(player.m_21120_(hand));
	}

	@Override
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) {
		// Apply and shrink follow the same split as ChaosEvolutionStoneItem. Only applyStone is
		// guarded by f_46443_.
		if (!level.f_46443_ && living instanceof Player player) {
			CursedCannonStoneHandler.applyStone(player);
		}
		if (living instanceof Player player && !player.m_7500_()) {
			stack.m_41774_(1);
		}
		return stack;
	}

	private boolean isEligible(Player player) {
		// A one-element array lets the lambda report a result, because a captured local must be
		// effectively final. If the capability is absent, ifPresent skips the lambda and false is
		// returned.
		boolean[] match = {false};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			// SecondTechnique picks the field. For example, PlayerCurseTechnique 12 with
			// SecondTechnique true and PlayerCurseTechnique2 5 gives 5, so the check fails.
			double active = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
			if (active == TECHNIQUE_ISHIGORI) match[0] = true;
		});
		return match[0];
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag tooltipFlag) {
		list.add(Component.m_237113_("\u00a7d史诗级物品"));
		list.add(Component.m_237113_("\u00a77长按右键吃掉: 获得史上最强输出·石流龙的血量/护甲/力量/咒力"));
		list.add(Component.m_237113_("\u00a7b强化: 冲击护体 15 个能量球且命中不消失, 可使用技能「终极咒炮」"));
		list.add(Component.m_237113_("\u00a78仅在选择石流龙术式后有效"));
	}
}
