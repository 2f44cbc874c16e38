/*
 * Grants a fixed advancement when, on the server, a player whose technique variable equals 1.0
 * uses the item. One item is then consumed unless the player is in creative mode. Other players
 * get a translated action-bar message, and their stack is kept. The two public static helpers let
 * other code check the technique, or whether the advancement is complete. Both advancement methods
 * look it up by SUKUNA_SKILL_BOOK_ADVANCEMENT in the server's advancement list.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.item;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 宿儺技能书：适用于拥有「两面宿儺」术式的玩家。
 * 右击后授予成就 sukuna_skill_book。
 */
public class SukunaSkillBookItem extends Item {

	/**
	 * The server must have an advancement loaded under this id. If it does not, granting does
	 * nothing and hasSkillBookAdvancement returns false.
	 */
	public static final ResourceLocation SUKUNA_SKILL_BOOK_ADVANCEMENT =
			new ResourceLocation("realistic_jujutsu_kaisen_1785762679", "sukuna_skill_book");

	public SukunaSkillBookItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// The client returns success without changes; the server makes the decision.
		if (level.f_46443_)
			return InteractionResultHolder.m_19090_(stack);
		if (!(player instanceof ServerPlayer serverPlayer))
			return InteractionResultHolder.m_19100_(stack);
		if (!isSukunaTechnique(player)) {
			if (player instanceof ServerPlayer sp)
				sp.m_5661_(Component.m_237115_("message.rjjk.sukuna_skill_book_need_sukuna"), true);
			return InteractionResultHolder.m_19100_(stack);
		}
		// The item is consumed even if the advancement was already complete, because
		// grantAdvancement does not check progress first.
		grantAdvancement(serverPlayer);
		if (!player.m_7500_())
			stack.m_41774_(1);
		return InteractionResultHolder.m_19090_(stack);
	}

	public static boolean isSukunaTechnique(Player player) {
		// A one-element array lets the lambda set the result. If the capability is absent, the
		// lambda never runs and the answer stays false.
		boolean[] result = { false };
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			JujutsucraftModVariables.PlayerVariables v = (JujutsucraftModVariables.PlayerVariables) vars;
			if (v.PlayerCurseTechnique == 1.0)
				result[0] = true;
		});
		return result[0];
	}

	public static boolean hasSkillBookAdvancement(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return false;
		Advancement adv = server.m_129889_().m_136041_(SUKUNA_SKILL_BOOK_ADVANCEMENT);
		// True only when the advancement exists and the player's progress on it is done.
		return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
	}

	private static void grantAdvancement(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return;
		Advancement adv = server.m_129889_().m_136041_(SUKUNA_SKILL_BOOK_ADVANCEMENT);
		if (adv == null)
			return;
		// Awards only the criterion named "unlocked", so the advancement must define a criterion
		// of that name.
		player.m_8960_().m_135988_(adv, "unlocked");
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
		list.add(Component.m_237115_("item.rjjk.sukuna_skill_book.tooltip1"));
	}
}
