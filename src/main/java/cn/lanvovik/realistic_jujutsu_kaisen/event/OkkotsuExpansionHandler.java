package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.OkkotsuCopyMenuPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Okkotsu Yuta (Curse Technique Copy, ID 5).
 *
 * <ol>
 *   <li><b>Duplication select</b> — right-click (main hand, not sneaking) on a
 *       Rika or Rika 2.0 entity; the client opens the duplication menu and
 *       the server applies the selected base-game technique ID.</li>
 *   <li><b>Switch</b> — {@link #switchTechnique(Player)} toggles between the
 *       base technique and the copied technique while a copy is active.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class OkkotsuExpansionHandler {

	/** Okkotsu Yuta technique id. */
	private static final double OKKOTSU_TECHNIQUE = 5.0D;

	/** "Revert" sentinel in the duplication menu (base-game IDs start at 1). */
	public static final double OPTION_REVERT = 0.0D;

	private static final String BIPOLAR_POWERED_KEY = "rjjk_okkotsu_bipolar_powered";
	/**
	 * Persisted copy snapshot: {@code copy_active} is the copied technique id,
	 * {@code copy_base} is the base technique id (usually 5) to restore when reverting.
	 */
	private static final String COPY_BASE_KEY = "rjjk_okkotsu_copy_base";
	private static final String COPY_ACTIVE_KEY = "rjjk_okkotsu_copy_active";

	/**
	 * Built once at class load. Insertion order is kept, so the duplication menu lists techniques
	 * in ascending id order; ids not put here can never be copied.
	 */
	private static final Map<Integer, String> TECHNIQUE_NAMES = buildTechniqueNames();

	private OkkotsuExpansionHandler() {}

	private static Map<Integer, String> buildTechniqueNames() {
		Map<Integer, String> m = new LinkedHashMap<>();
		m.put(1, "两面宿傩");
		m.put(2, "五条悟");
		m.put(3, "狗卷棘(咒言)");
		m.put(4, "漏壶");
		m.put(5, "乙骨忧太");
		m.put(6, "伏黑惠(十种影法术)");
		m.put(7, "鹿紫云一");
		// Escaped literal names are used as they stand; they only label menu entries and messages.
		m.put(8, "\u5768\u826e");
		m.put(10, "\u80c0\u76f8");
		m.put(12, "石流龙");
		m.put(13, "七海建人");
		m.put(14, "花御");
		m.put(15, "真人");
		m.put(16, "魔虚罗");
		m.put(17, "高羽史彦");
		m.put(18, "夏油杰(咒灵操术)");
		m.put(19, "禅院直哉");
		m.put(20, "东堂葵");
		m.put(21, "虎杖悠仁");
		m.put(24, "里梅");
		m.put(34, "钉崎野蔷薇");
		m.put(36, "西宫桃");
		m.put(39, "万");
		m.put(48, "达布拉");
		return m;
	}

	private static String techniqueName(double id) {
		// Ids are stored as doubles, so rounding maps values like 4.9999 to 5 before the integer
		// lookup. Unknown ids fall back to a numbered label instead of null.
		int i = (int) Math.round(id);
		String n = TECHNIQUE_NAMES.get(i);
		return n != null ? n : ("术式#" + i);
	}

	// ===== Eligibility ===================================================

	/**
	 * True when the player should be treated as Okkotsu — either the raw
	 * technique id is Okkotsu's, or a copy is active and the technique id
	 * sits on the stored base/copy pair.
	 */
	private static boolean isOkkotsuIdentity(ServerPlayer player) {
		// A one-element array lets the capability lambda write the value out. If the capability is
		// absent the technique reads as 0, which matches no real id.
		double[] active = {0.0D};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(vars -> {
					active[0] = vars.PlayerCurseTechnique;
				});
		double current = active[0];
		if (current == OKKOTSU_TECHNIQUE) return true;
		CompoundTag data = player.getPersistentData();
		if (!data.m_128441_(COPY_ACTIVE_KEY)) return false;
		// A missing or zero stored base falls back to Okkotsu's id, so a copy state written
		// without a base still resolves to 5.
		double base = data.m_128459_(COPY_BASE_KEY) >= 1.0D ? data.m_128459_(COPY_BASE_KEY) : OKKOTSU_TECHNIQUE;
		double copy = data.m_128459_(COPY_ACTIVE_KEY) >= 1.0D ? data.m_128459_(COPY_ACTIVE_KEY) : OKKOTSU_TECHNIQUE;
		// While copying, the live id is the copied one, so this keeps the player counted as
		// Okkotsu in either slot of the pair.
		return current == base || current == copy;
	}

	private static boolean isOkkotsuMenuEligible(ServerPlayer player) {
		return isOkkotsuIdentity(player) && TechniqueExpansionHandler.isEnabled(player);
	}

	private static boolean hasActiveCopy(ServerPlayer player) {
		return player.getPersistentData().m_128441_(COPY_ACTIVE_KEY);
	}

	/** True when Okkotsu is currently fighting through a copied base-game technique. */
	public static boolean isOkkotsuCopyState(Player player) {
		return player != null && player.getPersistentData().m_128441_(COPY_ACTIVE_KEY);
	}

	private static boolean isRika(Entity entity) {
		return entity instanceof RikaEntity || entity instanceof Rika2Entity;
	}

	// ===== Duplication menu (client GUI) ================================

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		// Server only; menu packets and state changes must not run on the client copy of the
		// event.
		if (event.getLevel().m_5776_()) return;
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Main hand only — the event also fires for the off hand.
		if (event.getHand() != InteractionHand.MAIN_HAND) return;
		if (player.m_6144_()) return; // not while sneaking
		Entity target = event.getTarget();
		// Dead Rika entities are ignored so the menu never opens on a corpse.
		if (!isRika(target) || !(target instanceof LivingEntity living) || !living.m_6084_()) return;

		// While the bipolar-powered flag is set, copy selection and switching are all blocked; the
		// same check guards the server entry points below.
		if (player.getPersistentData().m_128471_(BIPOLAR_POWERED_KEY)) return;
		if (!isOkkotsuMenuEligible(player)) return;

		List<OkkotsuCopyMenuPacket.Entry> options = buildOptions(player);
		// Never empty while the name table holds more than Okkotsu's id, but this guards against
		// sending an empty menu.
		if (options.isEmpty()) return;

		NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
				new OkkotsuCopyMenuPacket(living.m_7755_().getString(), options));
		// Consume the interaction once the menu has been sent.
		event.setCanceled(true);
		// Reports success with the cancelled event so the vanilla interaction does not also run on
		// the entity.
		event.setCancellationResult(InteractionResult.m_19078_(true));
	}

	private static List<OkkotsuCopyMenuPacket.Entry> buildOptions(ServerPlayer player) {
		List<OkkotsuCopyMenuPacket.Entry> options = new ArrayList<>();
		if (hasActiveCopy(player)) {
			// Revert is offered only when a copy exists and is always placed first.
			options.add(new OkkotsuCopyMenuPacket.Entry(OPTION_REVERT, "停止复制，回到乙骨忧太术式"));
		}
		for (Map.Entry<Integer, String> e : TECHNIQUE_NAMES.entrySet()) {
			// The map key is an Integer and round returns a long, so this compares numerically
			// after unboxing.
			if (e.getKey() == Math.round(OKKOTSU_TECHNIQUE)) continue; // copying Okkotsu id is meaningless
			options.add(new OkkotsuCopyMenuPacket.Entry(e.getKey(), e.getValue()));
		}
		return options;
	}

	/**
	 * Server side of the menu: set Okkotsu's technique to the selected base-game
	 * move (or revert to the stored base technique when {@code techniqueId}
	 * is {@link #OPTION_REVERT}).
	 */
	public static void onCopySelected(ServerPlayer player, double techniqueId) {
		// Eligibility is rechecked here because the choice arrives from the client and the state
		// may have changed since the menu was sent.
		if (!isOkkotsuMenuEligible(player)) return;
		if (player.getPersistentData().m_128471_(BIPOLAR_POWERED_KEY)) return;
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(vars -> {
					if (techniqueId == OPTION_REVERT) {
						double base = player.getPersistentData().m_128459_(COPY_BASE_KEY);
						if (base < 1.0D) base = OKKOTSU_TECHNIQUE;
						// Force-revert both technique slots and clear the second-technique flag.
						vars.PlayerCurseTechnique = base;
						// Both technique slots get the same id and the second-technique flag is
						// cleared, so no path can leave the other slot on a stale technique.
						vars.SecondTechnique = false;
						vars.PlayerCurseTechnique2 = base;
						vars.syncPlayerVariables(player);
						// Only the active key is removed; the base key stays, but hasActiveCopy
						// and the other guards test the active key alone.
						player.getPersistentData().m_128473_(COPY_ACTIVE_KEY);
						KeyResetTechniqueOnKeyPressedProcedure.execute(player.m_9236_(),
								player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
						player.m_5661_(Component.m_237115_("message.rjjk.okkotsu_revert"), true);
						return;
					}
					// Rejects revert-like, negative and self-copy ids. The next check also rejects
					// fractional ids and ids not in the menu table.
					if (techniqueId <= 0.0D || techniqueId == OKKOTSU_TECHNIQUE) return;
					if (techniqueId != Math.rint(techniqueId)
							|| !TECHNIQUE_NAMES.containsKey((int) techniqueId)) return;
					vars.PlayerCurseTechnique = techniqueId;
					vars.SecondTechnique = false;
					vars.PlayerCurseTechnique2 = techniqueId;
					vars.syncPlayerVariables(player);
					// Persist the base we are leaving (Okkotsu) and the new active copy.
					player.getPersistentData().m_128347_(COPY_BASE_KEY, OKKOTSU_TECHNIQUE);
					player.getPersistentData().m_128347_(COPY_ACTIVE_KEY, techniqueId);
					KeyResetTechniqueOnKeyPressedProcedure.execute(player.m_9236_(),
							player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
					player.m_5661_(Component.m_237110_("message.rjjk.okkotsu_copy_ok", techniqueName(techniqueId)), true);
				});
	}

	// ===== Active-art switch ============================================

	/**
	 * Server side of the switch: toggle base technique ↔ copied technique.
	 * Only runs when a copy is active (duplication menu has been used).
	 */
	public static void switchTechnique(Player player) {
		// Reads current state before writing: the toggle only acts when the live technique is one
		// of the pair, otherwise nothing changes.
		if (player.m_9236_().m_5776_()) return;
		if (player.getPersistentData().m_128471_(BIPOLAR_POWERED_KEY)) return;
		// Switching is only allowed while a copy is active.
		if (!player.getPersistentData().m_128441_(COPY_ACTIVE_KEY)) return;

		// Use the persisted base/copy pair.
		double base = player.getPersistentData().m_128459_(COPY_BASE_KEY) >= 1.0D
				? player.getPersistentData().m_128459_(COPY_BASE_KEY) : OKKOTSU_TECHNIQUE;
		double active = player.getPersistentData().m_128459_(COPY_ACTIVE_KEY) >= 1.0D
				? player.getPersistentData().m_128459_(COPY_ACTIVE_KEY) : OKKOTSU_TECHNIQUE;

		// Guard: current technique must already sit on the copy pair.
		double[] currentTechnique = {0.0D};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(capability -> currentTechnique[0] =
						capability.PlayerCurseTechnique);
		if (currentTechnique[0] != base && currentTechnique[0] != active) return;
		// Worked: base 5, copy 2, current 5 gives nowCopy true and next 2; current 2 gives next 5
		// and the revert message.
		boolean nowCopy = currentTechnique[0] == base;

		// Toggle both technique slots between base and active, clearing SecondTechnique.
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(vars -> {
					double next = vars.PlayerCurseTechnique == base ? active : base;
					vars.PlayerCurseTechnique = next;
					vars.SecondTechnique = false;
					vars.PlayerCurseTechnique2 = next;
					vars.syncPlayerVariables(player);
				});
		KeyResetTechniqueOnKeyPressedProcedure.execute(player.m_9236_(),
				player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		player.m_5661_(Component.m_237113_(nowCopy
				? ("§b已切换为复制术式：「" + techniqueName(active) + "」")
				: "§b已切回乙骨忧太术式"), true);
	}

	/**
	 * If the player's persisted copy state still exists but the live technique is
	 * neither the stored base nor the copied technique, drop the copy state.
	 */
	public static void reconcileCopyStateOnTechniqueReset(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// Call after the technique has been reset by other means. If the live id left the
		// base/copy pair, both keys are dropped so a stale copy cannot be switched back in.
		if (!data.m_128441_(COPY_ACTIVE_KEY)) return;
		double base = data.m_128459_(COPY_BASE_KEY) >= 1.0D ? data.m_128459_(COPY_BASE_KEY) : OKKOTSU_TECHNIQUE;
		double active = data.m_128459_(COPY_ACTIVE_KEY) >= 1.0D ? data.m_128459_(COPY_ACTIVE_KEY) : OKKOTSU_TECHNIQUE;
		double[] currentTechnique = {0.0D};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(capability -> currentTechnique[0] =
						capability.PlayerCurseTechnique);
		if (currentTechnique[0] != base && currentTechnique[0] != active) {
			data.m_128473_(COPY_ACTIVE_KEY);
			data.m_128473_(COPY_BASE_KEY);
		}
	}

	// ===== Keep copy state through death / respawn =====================

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		CompoundTag oldData = event.getOriginal().getPersistentData();
		// Persistent data is not carried to the respawned player by default, so the copy pair is
		// copied across here; the base falls back to Okkotsu's id.
		if (!oldData.m_128441_(COPY_ACTIVE_KEY)) return;
		CompoundTag newData = event.getEntity().getPersistentData();
		newData.m_128347_(COPY_BASE_KEY, oldData.m_128459_(COPY_BASE_KEY) >= 1.0D
				? oldData.m_128459_(COPY_BASE_KEY) : OKKOTSU_TECHNIQUE);
		newData.m_128347_(COPY_ACTIVE_KEY, oldData.m_128459_(COPY_ACTIVE_KEY));
	}

}
