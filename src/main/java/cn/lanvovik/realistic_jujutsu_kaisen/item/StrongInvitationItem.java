/*
 * Item use that, where f_46443_ is false, searches every ServerLevel from m_129785_ for
 * SukunaGojoEntity instances inside a box spanning ±30,000,000 on each axis. For each entity found
 * it calls DimensionalDistortionHandler.removeDistortion, removes INFINITY_EFFECT, sets
 * rjjk_void_slash_bypass in its persistent data, calls m_20331_(false) and then m_146870_. The
 * number handled picks the chat message. The stack shrinks unless m_7500_ is set, whether or not
 * anything was found.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.DimensionalDistortionHandler;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * 一份邀请函，可以让两面宿傩（五条悟受肉体）离开。
 *
 * <p>右键使用：在所有维度中找到 {@link SukunaGojoEntity}，先移除维度扭曲与无下限效果，
 * 再将其移除。
 */
public class StrongInvitationItem extends Item {

	public StrongInvitationItem() {
		super(new Properties().m_41487_(16).m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// On the f_46443_ side nothing is searched or consumed.
		if (level.f_46443_) {
			return InteractionResultHolder.m_19090_(stack);
		}

		int removed = 0;
		MinecraftServer server = level.m_7654_();
		// A null server skips the scan and leaves removed at 0, so the player gets the not-found
		// message and the item is still used.
		if (server != null) {
			// 覆盖整个世界范围
			AABB wholeWorld = new AABB(-30_000_000, -30_000_000, -30_000_000, 30_000_000, 30_000_000, 30_000_000);
			for (ServerLevel sl : server.m_129785_()) {
				for (SukunaGojoEntity boss : sl.m_45976_(SukunaGojoEntity.class, wholeWorld)) {
					// Cleanup steps run on each entity before m_146870_ is called on it.
					DimensionalDistortionHandler.removeDistortion(boss);
					boss.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
					boss.getPersistentData().m_128379_("rjjk_void_slash_bypass", true);
					boss.m_20331_(false);
					boss.m_146870_();
					// Counts entities across all levels; any total above zero selects the success
					// message.
					removed++;
				}
			}
		}

		if (player instanceof ServerPlayer sp) {
			if (removed > 0) {
				sp.m_5661_(Component.m_237113_("§d来自强者的邀请：两面宿傩（五条悟受肉体）已离开。"), false);
			} else {
				sp.m_5661_(Component.m_237113_("§7附近没有两面宿傩（五条悟受肉体）。"), false);
			}
		}

		// 使用后邀请函消失（除非创造模式）。
		if (!player.m_7500_()) {
			stack.m_41774_(1);
		}
		// m_19096_ is returned even when no entity was found.
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237113_("§7一份邀請函，可以让两面宿傩（五条悟受肉体）离开。"));
		tooltip.add(Component.m_237113_("§d右键使用：以天逆鉾之力破除无下限-维度扭曲，强制清除两面宿傩（五条悟受肉体）"));
	}
}
