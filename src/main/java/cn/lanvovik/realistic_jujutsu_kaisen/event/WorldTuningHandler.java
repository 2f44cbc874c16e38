/*
 * Runs the World Tuning stone state for players, stored as a boolean under ACTIVE_KEY in
 * persistent data. applyStone sets the flag and fills cursed energy once. While the flag is set,
 * each server tick end refills energy and grants flight, and knockback is cancelled. The flag
 * survives only while isMaruruActive holds; otherwise the tick clears it and revokes flight. The
 * flag is carried over to the player who respawns after death.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucrafts.network.JujutsucraftsModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 世界调律石逻辑：激活后咒力保持满值、允许飞行并禁用击退；
 * 磨瑠术式未激活时自动解除。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class WorldTuningHandler {

	/** 世界调律石激活标记。 */
	public static final String ACTIVE_KEY = "rjjk_world_tuning";

	/** 磨瑠的术式 ID。 */
	private static final double MARURU_TECHNIQUE_ID = 113.0D;

	private WorldTuningHandler() {}

	/**
	 * 激活世界调律石：设置激活标记、填满咒力并提示玩家。
	 */
	public static void applyStone(Player player) {
		if (player == null || player.m_9236_().f_46443_) return;

		player.getPersistentData().m_128379_(ACTIVE_KEY, true);

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// 清零咒力变化并填满咒力
			cap.PlayerCursePowerChange = 0.0;
			cap.PlayerCursePower = cap.PlayerCursePowerMAX;
			cap.syncPlayerVariables(player);
		});

		if (player instanceof ServerPlayer sp) {
			sp.m_5661_(Component.m_237113_(
					"§d[世界调律石] 混沌调和已觉醒：咒力化为无穷；复制 / 无为转变技能已解锁。"), false);
		}
	}

	public static boolean isActive(Player player) {
		return player != null && player.getPersistentData().m_128471_(ACTIVE_KEY);
	}

	/** 磨瑠是否正激活（当前使用的技能槽） */
	public static boolean isMaruruActive(Player player) {
		if (player == null) return false;
		// The one-element array lets the ifPresent lambda write a result, because captured locals
		// must be effectively final. When the capability is absent, the result stays false and
		// only the Kenjaku and mimic checks decide.
		final boolean[] result = {false};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// SecondTechnique selects the current slot, so Maruru held only in the other slot
			// fails this check, whereas hasMaruruTechnique accepts either slot.
			double active = cap.SecondTechnique ? cap.PlayerCurseTechnique2 : cap.PlayerCurseTechnique;
			result[0] = (active == MARURU_TECHNIQUE_ID);
		});
		// 羂索术式列表持有磨瑠，或模仿状态的原术式为磨瑠时也视为激活
		return result[0]
				|| kenjakuHasTechnique(player, MARURU_TECHNIQUE_ID)
				|| mimicReturnsToMaruru(player);
	}

	/** 主或第二术式是否为磨瑠 */
	public static boolean hasMaruruTechnique(Player player) {
		if (player == null) return false;
		final boolean[] result = {false};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			if (cap.PlayerCurseTechnique == MARURU_TECHNIQUE_ID
					|| cap.PlayerCurseTechnique2 == MARURU_TECHNIQUE_ID) {
				result[0] = true;
			}
		});
		// 羂索术式列表持有磨瑠，或模仿状态的原术式为磨瑠时也算
		return result[0]
				|| kenjakuHasTechnique(player, MARURU_TECHNIQUE_ID)
				|| mimicReturnsToMaruru(player);
	}

	/** 模仿状态下原术式是否为磨瑠 */
	private static boolean mimicReturnsToMaruru(Player player) {
		return player != null
				&& ChaosMimicHandler.isActive(player)
				&& ChaosMimicHandler.originalTechnique(player) == MARURU_TECHNIQUE_ID;
	}

	/** 羂索术式列表（以 / 分隔）中是否含指定 ID */
	public static boolean kenjakuHasTechnique(Player player, double technique) {
		if (player == null) return false;
		final boolean[] result = {false};
		player.getCapability(JujutsucraftsModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			String list = cap.CursedTechniqueKenjaku;
			if (list == null || list.isEmpty()) return;
			// Empty pieces from doubled or trailing slashes are skipped and non-numeric pieces are
			// ignored. For example, "5/113.0/x" matches 113 because "113.0" parses to the same
			// double, and the return stops the scan at the first match.
			for (String part : list.split("/")) {
				if (part.isEmpty()) continue;
				try {
					if (Double.parseDouble(part) == technique) { result[0] = true; return; }
				} catch (NumberFormatException ignored) {}
			}
		});
		return result[0];
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase is handled, so each player is processed once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		if (!(event.player instanceof ServerPlayer player)) return;
		if (player.m_9236_().f_46443_) return;
		if (!isActive(player)) return;

		// 磨瑠未激活时清除激活标记
		if (!isMaruruActive(player)) {
			// Removing the key ends the state for good; reactivating Maruru later does not restore
			// it without a new applyStone call.
			player.getPersistentData().m_128473_(ACTIVE_KEY);
			// 同时收回飞行能力
			Abilities abilities = player.m_150110_();
			// The flags are cleared and m_6885_ is called only when one of them was set, which
			// avoids a push on every tick.
			if (abilities.f_35936_ || abilities.f_35935_) {
				abilities.f_35936_ = false;
				abilities.f_35935_ = false;
				player.m_6885_();
			}
			return;
		}

		// 保持咒力变化非负并填满咒力
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// A negative change is raised to 0 while a positive one is kept. Energy is reset to
			// its maximum each tick, so any spending is undone at the next tick end.
			cap.PlayerCursePowerChange = Math.max(0.0D, cap.PlayerCursePowerChange);
			cap.PlayerCursePower = cap.PlayerCursePowerMAX;
			cap.syncPlayerVariables(player);
		});

		// 始终保持允许飞行
		if (!player.m_150110_().f_35936_) {
			player.m_150110_().f_35936_ = true;
			player.m_6885_();
		}
	}

	/** 世界调律石激活时禁用击退。 */
	@SubscribeEvent
	public static void onLivingKnockBack(LivingKnockBackEvent event) {
		if (event.getEntity().m_9236_().f_46443_) return;
		// 仅限世界调律石持有者（ACTIVE_KEY 激活后）
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!isActive(player)) return;
		event.setCanceled(true);
	}


	/**
	 * 死亡重生时保留激活标记。
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!event.isWasDeath()) return;
		Player newPlayer = event.getEntity();
		Player old = event.getOriginal();
		CompoundTag src = old.getPersistentData();
		CompoundTag dst = newPlayer.getPersistentData();
		// The key is copied only when the old player has it, so a flag that was already cleared is
		// not recreated on the new player.
		if (src.m_128441_(ACTIVE_KEY)) {
			dst.m_128379_(ACTIVE_KEY, src.m_128471_(ACTIVE_KEY));
		}
	}
}
