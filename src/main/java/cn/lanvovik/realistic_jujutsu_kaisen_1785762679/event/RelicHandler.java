/*
 * Counts each player's uses of two relics in persistent data, capped at MAX_USES, and turns the
 * counts into bonuses. Each seed adds 20 max health through one fixed-UUID ADDITION modifier, and
 * each crystal adds 400 to PlayerCursePowerMAX on top of a recorded baseline. consumeSeed and
 * consumeCrystal raise a count and apply the bonus at once, and the END-phase player tick
 * reapplies both so a lost bonus comes back. The clone handler copies the three keys so counts
 * carry over.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 遗物事件处理：生命之种 / 咒力结晶。
 * <p>
 * 生命之种：使用一次 +20 最大生命（AttributeModifier）；上限 10 次。
 * 咒力结晶：使用一次 +400 CE 上限；上限 10 次。
 * <p>
 * 使用次数存于玩家持久化 NBT，每 tick 按次数重新应用加成。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class RelicHandler {

	private RelicHandler() {
	}

	public static final String SEED_KEY = "rjjk_seed_of_life_used";
	public static final String CRYSTAL_KEY = "rjjk_cursed_energy_crystal_used";
	public static final String CRYSTAL_NATURAL_KEY = "rjjk_cursed_energy_crystal_natural";
	/**
	 * A count at or above this is refused, so seeds add at most 200 health and crystals at most
	 * 4000.
	 */
	public static final int MAX_USES = 10;

	public static final double SEED_HP_PER_USE = 20.0D;
	public static final double CRYSTAL_CE_PER_USE = 400.0D;

	/** 固定 UUID：多次 remove/add 保证幂等。 */
	private static final UUID MAX_HEALTH_UUID = UUID.fromString("b5e3a1f0-7c1a-4d1e-8a3c-2f6d9e0c4a21");
	private static final String MAX_HEALTH_MOD_NAME = "rjjk_seed_of_life";

	public static int seedUses(ServerPlayer player) {
		return player.getPersistentData().m_128451_(SEED_KEY);
	}

	public static int crystalUses(ServerPlayer player) {
		return player.getPersistentData().m_128451_(CRYSTAL_KEY);
	}

	/**
	 * 消耗一次生命之种：使用次数 +1 并立即刷新 Max Health modifier。
	 * 已达 {@link #MAX_USES} 时返回 false。
	 */
	public static boolean consumeSeed(ServerPlayer player) {
		int used = seedUses(player);
		if (used >= MAX_USES) {
			return false;
		}
		// The count is stored before applyHealthBonus, which reads it back to compute the amount.
		player.getPersistentData().m_128405_(SEED_KEY, used + 1);
		applyHealthBonus(player);
		return true;
	}

	/**
	 * 消耗一次咒力结晶：使用次数 +1 并立即刷新 CursePowerMAX。
	 * 已达 {@link #MAX_USES} 时返回 false。
	 */
	public static boolean consumeCrystal(ServerPlayer player) {
		int used = crystalUses(player);
		if (used >= MAX_USES) {
			return false;
		}
		player.getPersistentData().m_128405_(CRYSTAL_KEY, used + 1);
		applyCurseBonus(player);
		return true;
	}

	/**
	 * 按持久化的使用次数重新应用 HP modifier 与 CursePowerMAX 增量（若有）。
	 */
	private static void keepRelicEffects(ServerPlayer player) {
		// A count of 0 skips the bonus entirely, so a player who never used a relic gets no
		// modifier and no recorded baseline.
		int su = seedUses(player);
		if (su > 0) {
			applyHealthBonus(player);
		}
		int cu = crystalUses(player);
		if (cu > 0) {
			applyCurseBonus(player);
		}
	}

	private static void applyHealthBonus(ServerPlayer player) {
		AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
		if (attr == null) {
			return;
		}
		double target = SEED_HP_PER_USE * seedUses(player);
		// For example, with 3 uses the target is 60; if the modifier already adds 60, nothing
		// changes. Otherwise the old modifier is removed first, because the same UUID cannot be
		// added twice.
		AttributeModifier existing = attr.m_22111_(MAX_HEALTH_UUID);
		if (existing != null && existing.m_22218_() == target) {
			return;
		}
		if (existing != null) {
			attr.m_22120_(MAX_HEALTH_UUID);
		}
		attr.m_22118_(new AttributeModifier(MAX_HEALTH_UUID, MAX_HEALTH_MOD_NAME, target,
				AttributeModifier.Operation.ADDITION));
	}

	/**
	 * 按当前使用次数确保 {@code PlayerCursePowerMAX} 至少为 {@code natural + CRYSTAL_CE_PER_USE × uses}。
	 * <p>基准 natural 在第一次应用时记录（{@link #CRYSTAL_NATURAL_KEY}）；
	 * 若 MAX 已高于目标，则以当前 MAX 作为新基准。
	 * 提高 MAX 时若当前 CursePower 超过 MAX 则 clamp 到 MAX，并同步变量。
	 */
	private static void applyCurseBonus(ServerPlayer player) {
		// Runs only when the player has the variables capability. The count is read again inside,
		// and 0 leaves everything untouched.
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
			int cu = crystalUses(player);
			if (cu <= 0) {
				return;
			}
			CompoundTag data = player.getPersistentData();
			double natural;
			// The baseline is the maximum seen at the first application. For example, a MAX of
			// 1000 is recorded as 1000 and the target becomes 1400 after one use.
			if (data.m_128441_(CRYSTAL_NATURAL_KEY)) {
				natural = data.m_128459_(CRYSTAL_NATURAL_KEY);
			} else {
				// 第一次：基准 = 当前 MAX
				natural = vars.PlayerCursePowerMAX;
				data.m_128347_(CRYSTAL_NATURAL_KEY, natural);
			}
			double want = natural + CRYSTAL_CE_PER_USE * cu;

			// MAX 已高于预期时以当前 MAX 为新基准，避免一直叠加。
			if (vars.PlayerCursePowerMAX > want + 1.0D) {
				natural = vars.PlayerCursePowerMAX;
				data.m_128347_(CRYSTAL_NATURAL_KEY, natural);
				want = natural + CRYSTAL_CE_PER_USE * cu;
			}
			// The maximum is only ever raised, never lowered, and variables are synced only when
			// it changes.
			if (vars.PlayerCursePowerMAX < want) {
				vars.PlayerCursePowerMAX = want;
				if (vars.PlayerCursePower > vars.PlayerCursePowerMAX) {
					vars.PlayerCursePower = vars.PlayerCursePowerMAX;
				}
				vars.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * 玩家 tick（END 阶段，仅服务端）：重新应用生命之种 / 咒力结晶的效果。
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (event.player.m_9236_().f_46443_) return;
		if (!(event.player instanceof ServerPlayer sp)) return;
		keepRelicEffects(sp);
	}

	/**
	 * clone/重生：复制三个遗物 NBT key 到新玩家。
	 * @param event 玩家克隆事件
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		// Each key is copied only when it exists on the old player. The health modifier itself is
		// not copied; the next player tick rebuilds it from the count.
		CompoundTag src = event.getOriginal().getPersistentData();
		if (src.m_128441_(SEED_KEY)) {
			sp.getPersistentData().m_128405_(SEED_KEY, src.m_128451_(SEED_KEY));
		}
		if (src.m_128441_(CRYSTAL_KEY)) {
			sp.getPersistentData().m_128405_(CRYSTAL_KEY, src.m_128451_(CRYSTAL_KEY));
		}
		if (src.m_128441_(CRYSTAL_NATURAL_KEY)) {
			sp.getPersistentData().m_128347_(CRYSTAL_NATURAL_KEY, src.m_128459_(CRYSTAL_NATURAL_KEY));
		}
	}

}
