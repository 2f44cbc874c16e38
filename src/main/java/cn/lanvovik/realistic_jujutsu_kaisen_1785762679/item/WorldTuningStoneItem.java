/*
 * Makes a one-per-stack, epic-rarity item that is eaten over 32 ticks. Only players whose first or
 * second technique variable equals 113.0 can start eating it. m_7203_ checks eligibility and
 * starts the use. When the use finishes, m_5922_ passes the player to
 * WorldTuningHandler.applyStone on the server, then removes one item outside creative mode.
 * Eligibility is checked only when use starts, not again when eating finishes.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.item;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.WorldTuningHandler;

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
 * 世界調律石：长按使用 32 tick 后吃下，由 WorldTuningHandler 应用效果。
 * 仅对选择了 马鲁鲁瓦尔瓦尔耶尔弗利术式 的玩家有效。
 */
public class WorldTuningStoneItem extends Item {

	/**
	 * Compared with == against both technique slots as a double.
	 */
	private static final double MARURU_TECHNIQUE_ID = 113.0;
	/**
	 * Number of ticks the eating lasts before m_5922_ runs; at 20 ticks per second that is 1.6
	 * seconds.
	 */
	private static final int USE_DURATION = 32;

	public WorldTuningStoneItem() {
		// Stacks are limited to one and the rarity is set to epic.
		super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
	}

	@Override
	public int m_8105_(ItemStack stack) {
		return USE_DURATION;
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.EAT;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// An ineligible player gets a red action-bar message, sent from the server side only. FAIL
		// is returned so that eating never starts.
		if (!isEligible(player)) {
			if (!level.f_46443_)
				player.m_5661_(Component.m_237113_("\u00a7c\u53ea\u6709\u9009\u62e9\u4e86\u9a6c\u9c81\u9c81\u74e6\u5c14\u74e6\u5c14\u8036\u5c14\u5f17\u5229\u672f\u5f0f\u7684\u73a9\u5bb6\uff0c\u624d\u80fd\u5403\u4e0b\u4e16\u754c\u8c03\u5f8b\u77f3\uff01"), true);
			return InteractionResultHolder.m_19100_(player.m_21120_(hand));
		}
		// Starting use lets the eat animation run for USE_DURATION ticks; CONSUME reports that the
		// click was handled.
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(player.m_21120_(hand));
	}

	@Override
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
		// applyStone runs only on the server. The stack is shrunk on both sides.
		if (!level.f_46443_ && entity instanceof Player player)
			WorldTuningHandler.applyStone(player);
		if (entity instanceof Player player && !player.m_7500_())
			stack.m_41774_(1);
		// With a stack of one, this returns the now empty stack, so nothing is left in hand.
		return stack;
	}

	private static boolean isEligible(Player player) {
		// Same pattern as the skill book check: if the capability is absent, the result stays
		// false.
		boolean[] m = { false };
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			JujutsucraftModVariables.PlayerVariables v = (JujutsucraftModVariables.PlayerVariables) vars;
			if (v.PlayerCurseTechnique == MARURU_TECHNIQUE_ID || v.PlayerCurseTechnique2 == MARURU_TECHNIQUE_ID)
				m[0] = true;
		});
		return m[0];
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
		// Each line starts with a section-sign colour code.
		list.add(Component.m_237113_("\u00a7d\u53f2\u8bd7\u7ea7\u7269\u54c1"));
		list.add(Component.m_237113_("\u00a7b\u6df7\u6c8c\u8c03\u548c\u00b7\u4e16\u754c\u8c03\u5f8b\u77f3"));
		list.add(Component.m_237113_("\u00a77\u957f\u6309\u53f3\u952e\u5403\u6389: \u5492\u529b\u53d8\u4e3a\u65e0\u7a77 \u00b7 \u514d\u75ab\u4e00\u5207\u51fb\u9000/\u51fb\u98de"));
		list.add(Component.m_237113_("\u00a7b\u5403\u4e0b\u540e\u89e3\u9501\u6df7\u6c8c\u8c03\u548c\u9ad8\u7ea7\u6280\u80fd: \u590d\u5236 / \u65e0\u4e3a\u8f6c\u53d8(\u81ea\u7531\u4fee\u6539\u751f\u7269\u4e0e\u81ea\u5df1\u5c5e\u6027\u4e0e buff)"));
		list.add(Component.m_237113_("\u00a77\u5403\u4e0b\u540e\u65e0\u8bba\u662f\u5426\u5f00\u542f\u4f2a\u521b\u9020\u6a21\u5f0f, \u90fd\u80fd\u50cf\u521b\u9020\u6a21\u5f0f\u4e00\u6837\u81ea\u7531\u98de\u884c"));
		list.add(Component.m_237113_("\u00a78\u4ec5\u5728\u9009\u62e9\u9a6c\u9c81\u9c81\u74e6\u5c14\u74e6\u5c14\u8036\u5c14\u5f17\u5229\u672f\u5f0f\u540e\u6709\u6548"));
	}
}
