/*
 * When used where f_46443_ is false by a ServerPlayer whose PlayerCurseTechnique is exactly 1.0,
 * the item awards the unlocked criterion of realistic_jujutsu_kaisen:sukuna_skill_book and shrinks
 * the stack unless m_7500_ is set. Other techniques get a translated action-bar message and keep
 * the item. The static isSukunaTechnique and hasSkillBookAdvancement expose the same technique
 * test and an advancement check. hasSkillBookAdvancement returns false when the server or
 * advancement is missing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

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
 * 两面宿傩技能书：只有当前术式为两面宿傩（1）时可使用，使用后为当前玩家授予
 * `realistic_jujutsu_kaisen:sukuna_skill_book` 进度，并在使用成功后自动移除本物品（创造模式不消耗）。
 *
 * 其余术式右键使用时只会收到提示。
 */
public class SukunaSkillBookItem extends Item {

	/**
	 * Shared by grantAdvancement and hasSkillBookAdvancement, so the granted and queried
	 * advancements are the same id.
	 */
	public static final ResourceLocation SUKUNA_SKILL_BOOK_ADVANCEMENT =
			new ResourceLocation("realistic_jujutsu_kaisen", "sukuna_skill_book");

	public SukunaSkillBookItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (level.f_46443_) {
			return InteractionResultHolder.m_19090_(stack);
		}

		// A non-ServerPlayer where f_46443_ is false is refused before the technique check.
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResultHolder.m_19100_(stack);
		}

		if (!isSukunaTechnique(player)) {
			if (player instanceof ServerPlayer sp) {
				sp.m_5661_(Component.m_237115_(
						"message.rjjk.sukuna_skill_book_need_sukuna"
				), true);
			}
			return InteractionResultHolder.m_19100_(stack);
		}

		// grantAdvancement returns without effect when the server or the advancement lookup is
		// null.
		grantAdvancement(serverPlayer);
		if (!player.m_7500_()) {
			stack.m_41774_(1);
		}
		return InteractionResultHolder.m_19090_(stack);
	}

	/** 术式ID为 1 才是两面宿傩。 */
	public static boolean isSukunaTechnique(Player player) {
		// The array carries the result out of the lambda, and an absent capability leaves it
		// false. Only the exact double 1.0 counts, so 5.0, which the bipolar stone accepts, is
		// rejected here.
		boolean[] result = new boolean[]{false};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
			if (v.PlayerCurseTechnique == 1.0D) {
				result[0] = true;
			}
		});
		return result[0];
	}

	public static boolean hasSkillBookAdvancement(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return false;
		Advancement adv = server.m_129889_().m_136041_(SUKUNA_SKILL_BOOK_ADVANCEMENT);
		// A null advancement gives false; otherwise the m_8193_ value of the player's progress for
		// it decides.
		return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
	}

	private static void grantAdvancement(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return;
		Advancement adv = server.m_129889_().m_136041_(SUKUNA_SKILL_BOOK_ADVANCEMENT);
		if (adv == null) return;
		// The criterion name has to match one declared in the advancement's definition.
		player.m_8960_().m_135988_(adv, "unlocked");
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
		list.add(Component.m_237115_("item.rjjk.sukuna_skill_book.tooltip1"));
	}
}
