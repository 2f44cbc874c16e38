/*
 * Uses of this item step a player through three advancements, read from
 * CursedEnergyMasteryHandler, one per use. m_7203_ does its work only when f_46443_ is false and
 * the player is a ServerPlayer. It then asks grantNextMastery to award the lowest tier not yet
 * done. The helpers has and award both resolve an advancement id through the server's advancement
 * list before reading or changing the player's progress.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedEnergyMasteryHandler;

import java.util.List;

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
 * Cursed Energy Mastery item.
 *
 * Each use grants the next mastery advancement (I, II, then III); once all
 * three are granted the item is no longer consumed.
 */
public class CursedEnergyMasteryItem extends Item {

	public CursedEnergyMasteryItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// The early return means that when f_46443_ is set, nothing is granted and nothing is
		// shrunk. The ServerPlayer pattern below is a second guard.
		if (level.f_46443_) {
			return InteractionResultHolder.m_19090_(stack);
		}
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResultHolder.m_19100_(stack);
		}

		// If nothing was granted, the all-done message is shown and m_19100_ is returned with the
		// stack unchanged.
		boolean granted = grantNextMastery(serverPlayer);
		if (!granted) {
			serverPlayer.m_5661_(Component.m_237115_("message.rjjk.cursed_energy_mastery_all_done"), true);
			return InteractionResultHolder.m_19100_(stack);
		}

		// Reached only after a grant, so one item is spent per tier. That is at most three items
		// per player.
		if (!player.m_7500_()) {
			stack.m_41774_(1);
		}
		return InteractionResultHolder.m_19090_(stack);
	}

	private static boolean grantNextMastery(ServerPlayer player) {
		if (!has(player, CursedEnergyMasteryHandler.MASTERY_I)) {
			award(player, CursedEnergyMasteryHandler.MASTERY_I);
			player.m_5661_(Component.m_237110_("message.rjjk.cursed_energy_mastery_grant", "I"), true);
			return true;
		}
		if (!has(player, CursedEnergyMasteryHandler.MASTERY_II)) {
			award(player, CursedEnergyMasteryHandler.MASTERY_II);
			player.m_5661_(Component.m_237110_("message.rjjk.cursed_energy_mastery_grant", "II"), true);
			return true;
		}
		if (!has(player, CursedEnergyMasteryHandler.MASTERY_III)) {
			award(player, CursedEnergyMasteryHandler.MASTERY_III);
			player.m_5661_(Component.m_237110_("message.rjjk.cursed_energy_mastery_grant", "III"), true);
			return true;
		}
		return false;
	}

	/**
	 * A missing server or an unknown id counts as not held. The result comes from m_8193_ on the
	 * player's progress for that advancement.
	 */
	private static boolean has(ServerPlayer player, ResourceLocation rl) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return false;
		Advancement adv = server.m_129889_().m_136041_(rl);
		if (adv == null) return false;
		return player.m_8960_().m_135996_(adv).m_8193_();
	}

	/**
	 * The id is resolved the same way as in has. The criterion named "unlock" is then awarded, and
	 * the call returns silently if the server or advancement is missing.
	 */
	private static void award(ServerPlayer player, ResourceLocation rl) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return;
		Advancement adv = server.m_129889_().m_136041_(rl);
		if (adv == null) return;
		player.m_8960_().m_135988_(adv, "unlock");
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
		// The tooltip is one translation key, so its text comes from the language files.
		list.add(Component.m_237115_("item.rjjk.cursed_energy_mastery.tooltip1"));
	}
}
