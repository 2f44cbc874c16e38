/*
 * Gives an item that is eaten by holding use, but only for players that
 * WorldTuningHandler.hasMaruruTechnique accepts. m_7203_ checks eligibility first and calls
 * m_6672_ only for accepted players, so refused players never start the timed use. When the use
 * ends, m_5922_ hands the player to ChaosEvolutionHandler.applyStone and then shrinks the stack.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.WorldTuningHandler;

import java.util.List;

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
 * 混沌衍化石 · Chaos Evolution Stone — eaten by holding right-click; only
 * players with the Maruru technique can use it. Eating it applies the stone
 * via ChaosEvolutionHandler.
 */
public class ChaosEvolutionStoneItem extends Item {

	/**
	 * Returned by m_8105_ as the length of the hold before m_5922_ runs; CursedCannonStoneItem
	 * uses the same value.
	 */
	private static final int USE_DURATION = 32;

	public ChaosEvolutionStoneItem() {
		// Stack limit of one and EPIC rarity; the trailing m_41486_ call is the one property this
		// stone sets that the other items here do not.
		super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
	}

	@Override
	public int m_8105_(ItemStack stack) { return USE_DURATION; }

	@Override
	public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		if (!isEligible(player)) {
			// The refusal text is sent only when f_46443_ is false, the same guard that wraps
			// applyStone below.
			if (!level.f_46443_) {
				player.m_5661_(Component.m_237113_(
					"\u00a7c只有选择了马鲁鲁瓦尔瓦尔耶尔弗利术式的玩家，才能吃下混沌衍化石！"), true);
			}
			return InteractionResultHolder.m_19100_(player.m_21120_(hand));
		}
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(player.m_21120_(hand));
	}

	@Override
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) {
		// applyStone needs f_46443_ false and a Player, but the shrink below has no f_46443_
		// guard, so it runs in both branches.
		if (!level.f_46443_ && living instanceof Player player) {
			ChaosEvolutionHandler.applyStone(player);
		}
		// The stack is shrunk by one unless m_7500_ is true; the same stack is then returned as
		// the result.
		if (living instanceof Player player && !player.m_7500_()) {
			stack.m_41774_(1);
		}
		return stack;
	}

	private static boolean isEligible(Player player) {
		return WorldTuningHandler.hasMaruruTechnique(player);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag tooltipFlag) {
		list.add(Component.m_237113_("\u00a7d史诗级物品"));
		list.add(Component.m_237113_("\u00a76混沌衍化·混沌衍化石"));
		list.add(Component.m_237113_("\u00a77长按右键吃掉: 护甲值变为 ∞ · 自由飞行 · 第一血条归零后第二血条(∞)接管"));
		list.add(Component.m_237113_("\u00a76解锁技能: 混沌·世界壁垒 / 物质衍化 / 斩 / 湮 / 神格 / 停滞"));
		list.add(Component.m_237113_("\u00a78仅在选择马鲁鲁瓦尔瓦尔耶尔弗利术式后有效"));
	}
}
