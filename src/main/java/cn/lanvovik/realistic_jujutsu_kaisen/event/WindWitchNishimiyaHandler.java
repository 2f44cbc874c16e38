/*
 * Keeps the Wind Witch entity in a fixed combat state on each server tick and scales damage around
 * it. The tick handler re-applies its permanent effects when they are missing or altered, forces
 * the domain expansion amplifier to 0, removes stun, purges never-expiring harmful effects outside
 * a keep-list, and clamps both the cooldown effect and the persisted COOLDOWN_TICKS value. The
 * hurt handler reads the FREE_WIND effect that the tick handler maintains, so both damage
 * multipliers depend on that effect being present.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 风巫西宫 逻辑处理器：
 * - 始终保持自由之风（FREE_WIND）、抗性 IV、飞行与 SOLO_FORBIDDEN_AREA 效果
 * - 领域展开效果等级强制为 0
 * - 免疫 STUN 效果
 * - 清除永久存在的负面效果
 * - 冷却时间上限 100 tick（5 秒）
 * - 自由之风下造成的伤害 ×1.4，受到的伤害 ×0.7
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class WindWitchNishimiyaHandler {

	/**
	 * Both multipliers apply in sequence when one Wind Witch entity with FREE_WIND hits another,
	 * e.g. 10 damage becomes 14 and then 9.8.
	 */
	private static final float FREE_WIND_DAMAGE_BONUS     = 1.4f;
	private static final float FREE_WIND_DAMAGE_REDUCTION = 0.7f;

	private static final int RESISTANCE_LEVEL = 4;
	/**
	 * Not used; the domain amplifier is forced to 0 below.
	 */
	private static final int DOMAIN_EXPANSION_LEVEL = 1;

	private static final int TECHNIQUE_COOLDOWN_MAX_TICKS = 100;

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (!(event.getEntity() instanceof WindWitchNishimiyaEntity nishimiya)) return;
		if (nishimiya.m_9236_().f_46443_) return;

		// 始终保持自由之风效果（持续时间 -1：不自动消失）
		if (!nishimiya.m_21023_(ModMobEffects.FREE_WIND.get())) {
			nishimiya.m_147215_(
					new MobEffectInstance(ModMobEffects.FREE_WIND.get(), -1, 0, false, true), null);
		}

		// 保持抗性 IV（等级参数 3）
		MobEffectInstance res = nishimiya.m_21124_(MobEffects.f_19606_);
		// The instance is replaced when it is missing or its amplifier differs from 3 in either
		// direction, so a stronger resistance from another source is also reset to IV.
		if (res == null || res.m_19564_() != RESISTANCE_LEVEL - 1) {
			nishimiya.m_147215_(new MobEffectInstance(
					MobEffects.f_19606_, -1, RESISTANCE_LEVEL - 1, false, false), null);
		}

		// 领域展开效果等级强制为 0，保留剩余持续时间
		MobEffectInstance domain = nishimiya.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (domain != null && domain.m_19564_() != 0) {
			// The remaining duration is reused so that only the amplifier changes, and an instance
			// already at 0 is left untouched.
			nishimiya.m_147215_(new MobEffectInstance(
					JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), domain.m_19557_(), 0, false, false), null);
		}

		// 维持飞行效果
		if (!nishimiya.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get())) {
			nishimiya.m_147215_(
					new MobEffectInstance(JujutsucraftModMobEffects.FLY_EFFECT.get(), -1, 0, false, true), null);
		}

		// 免疫 STUN 效果
		if (nishimiya.m_21023_(JujutsucraftModMobEffects.STUN.get())) {
			nishimiya.m_21195_(JujutsucraftModMobEffects.STUN.get());
		}

		// 始终保持 SOLO_FORBIDDEN_AREA 效果
		if (!nishimiya.m_21023_(JujutsucraftsModMobEffects.SOLO_FORBIDDEN_AREA.get())) {
			nishimiya.m_147215_(
					new MobEffectInstance(JujutsucraftsModMobEffects.SOLO_FORBIDDEN_AREA.get(), -1, 0, false, true), null);
		}

		// 清除永久（持续时间为负或极大）的负面效果，保留效果除外
		List<MobEffect> stuckDebuffs = new ArrayList<>();
		// Harmful effects are gathered first and removed in a second loop, so the active-effect
		// collection is not modified while it is being iterated.
		for (MobEffectInstance ei : nishimiya.m_21220_()) {
			MobEffect eff = ei.m_19544_();
			if (isWindWitchPreservedEffect(eff)) continue;
			int dur = ei.m_19557_();
			// Negative durations, such as the -1 used above, and durations at or above the
			// threshold count as never expiring, while a 200-tick debuff is left to run out.
			boolean neverExpires = dur < 0 || dur >= 1073741823;
			if (!eff.m_19486_() && neverExpires) {
				stuckDebuffs.add(eff);
			}
		}
		for (MobEffect e : stuckDebuffs) {
			nishimiya.m_21195_(e);
		}

		// 技术冷却时间上限：超出 100 tick（5 秒）则缩短
		MobEffectInstance techCooldown = nishimiya.m_21124_(
				JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		// Only durations above 100 are shortened, and the amplifier and both flags are copied from
		// the old instance, e.g. a 600-tick cooldown becomes 100 ticks at the same amplifier.
		if (techCooldown != null && techCooldown.m_19557_() > TECHNIQUE_COOLDOWN_MAX_TICKS) {
			nishimiya.m_147215_(new MobEffectInstance(
					JujutsucraftModMobEffects.COOLDOWN_TIME.get(), TECHNIQUE_COOLDOWN_MAX_TICKS,
					techCooldown.m_19564_(), techCooldown.m_19571_(), techCooldown.m_19572_()), null);
		}

		// 同样限制持久化数据中的 COOLDOWN_TICKS
		double cooldownTicks = nishimiya.getPersistentData().m_128459_("COOLDOWN_TICKS");
		// A missing key reads as 0 and is left alone, and only larger values are lowered, so 250.0
		// becomes 100.
		if (cooldownTicks > TECHNIQUE_COOLDOWN_MAX_TICKS) {
			nishimiya.getPersistentData().m_128347_("COOLDOWN_TICKS", TECHNIQUE_COOLDOWN_MAX_TICKS);
		}
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event.getEntity().m_9236_().f_46443_) return;

		LivingEntity victim   = event.getEntity();
		// When the causing entity is absent or not living, attacker is null and the instanceof
		// check below fails, so no bonus applies.
		LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;

		// 自由之风下西宫造成的伤害 ×1.4
		if (attacker instanceof WindWitchNishimiyaEntity) {
			if (attacker.m_21023_(ModMobEffects.FREE_WIND.get())) {
				event.setAmount(event.getAmount() * FREE_WIND_DAMAGE_BONUS);
			}
		}

		// 自由之风下西宫受到的伤害 ×0.7
		if (victim instanceof WindWitchNishimiyaEntity
				&& victim.m_21023_(ModMobEffects.FREE_WIND.get())) {
			event.setAmount(event.getAmount() * FREE_WIND_DAMAGE_REDUCTION);
		}
	}

	// ── 辅助判断 ──────────────────────────────────────────────────────────────

	/** 清除永久负面效果时保留的效果 */
	private static boolean isWindWitchPreservedEffect(MobEffect eff) {
		// The keep-list covers every effect this handler applies or clamps, plus CURSED_TECHNIQUE
		// and COOLDOWN_TIME_COMBAT, so the purge never strips a permanent effect that was just
		// re-applied.
		return eff == ModMobEffects.FREE_WIND.get()
				|| eff == MobEffects.f_19606_
				|| eff == JujutsucraftModMobEffects.FLY_EFFECT.get()
				|| eff == JujutsucraftsModMobEffects.SOLO_FORBIDDEN_AREA.get()
				|| eff == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()
				|| eff == JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()
				|| eff == JujutsucraftModMobEffects.COOLDOWN_TIME.get()
				|| eff == JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
	}
}
