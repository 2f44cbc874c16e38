/*
 * Drives a DarkJogoEntity's constant behaviour on the server. Each living tick, onLivingTick first
 * forces its effects into a fixed state. It then runs a Maximum Meteor sequence tracked in
 * persistent data by a fired flag, an active flag and a cooldown end tick, which ends when cnt1
 * reaches 160. Finally it damages nearby non-friendly entities every second tick. onLivingHurt
 * separately scales the damage the entity deals and takes while it holds LAVA_ERUPTION.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.MaximumMeteorProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * DarkJogoHandler。
 *
 * <p>处理 {@link DarkJogoEntity} 的常驻效果、最大陨石与持续灼烧。</p>
 *
 * <ul>
 *   <li>常驻 {@link ModMobEffects#LAVA_ERUPTION} 与抗性提升 IV；领域展开中时 amplifier 锁定为 1；移除脑损伤。</li>
 *   <li>每 2 tick 对周围 10 格内所有非友军单位造成 100 点伤害。</li>
 *   <li>持有 LAVA_ERUPTION 时：造成的伤害 ×1.3，受到的伤害 ×0.8。</li>
 * </ul>
 *
 * <h3>最大陨石（50% HP 触发，冷却 200 刻）</h3>
 * <ol>
 *   <li>HP 首次降至 50% 及以下且冷却结束时触发 {@link MaximumMeteorProcedure}，并写入
 *       {@code rjjk_darkjogo_meteor_cooldown_until}（当前游戏刻 + 200）；</li>
 *   <li>执行期间每 tick 继续调用该过程；</li>
 *   <li>{@code cnt1 >= 160} 时将 {@code rjjk_darkjogo_meteor_active} 置 false，并重新写入冷却。</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class DarkJogoHandler {

    /** LAVA_ERUPTION 下造成伤害的倍率。 */
    private static final float LAVA_ERUPTION_DAMAGE_BONUS = 1.3f;
    /** LAVA_ERUPTION 下受到伤害的倍率。 */
    private static final float LAVA_ERUPTION_DAMAGE_REDUCTION = 0.8f;

    /** 持续伤害的触发间隔（ticks）：每 2 刻 = 0.1 秒。 */
    private static final int LAVA_BURN_INTERVAL_TICKS = 2;
    /** 持续伤害的作用半径（格）。 */
    private static final double LAVA_BURN_RADIUS = 10.0;
    /** 单次对敌方施加的持续伤害。 */
    private static final float LAVA_BURN_DAMAGE = 100.0f;

    /** 领域等级。 */
    private static final int DOMAIN_EXPANSION_LEVEL = 2;

    /** 触发最大陨石的血量百分比阈值（50 = 50%）。 */
    private static final double METEOR_HP_THRESHOLD = 50.0;
    /** 50% 血量陨石已触发的标志键（触发后不再重复）。 */
    private static final String KEY_METEOR_50 = "rjjk_darkjogo_meteor_50";
    /** 最大陨石执行中标志键（true = 本轮正在执行，达到 cnt1 >= 160 后清零）。 */
    private static final String KEY_METEOR_ACTIVE = "rjjk_darkjogo_meteor_active";
    /** 最大陨石冷却结束时间（世界游戏刻）。 */
    private static final String KEY_METEOR_COOLDOWN_UNTIL = "rjjk_darkjogo_meteor_cooldown_until";
    /** 最大陨石冷却（ticks）。 */
    private static final long METEOR_COOLDOWN_TICKS = 200L;

    /** 免受持续伤害的友军 entity type 标签。 */
    private static final TagKey<EntityType<?>> FRIENDLY_GROUP_TAG =
        TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("forge:group_1"));

    /**
     * Any other entity type, and any entity on the client, returns at once, so everything below
     * runs server-side for DarkJogo only.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof DarkJogoEntity darkJogo)) return;
        if (darkJogo.m_9236_().f_46443_) return;

        // ── 永久基础效果：Lava Eruption ───────────────────
        if (!darkJogo.m_21023_(ModMobEffects.LAVA_ERUPTION.get())) {
            // A duration of -1 makes the effect infinite; it is added only when missing, so an
            // existing instance is left alone.
            darkJogo.m_147215_(new MobEffectInstance(
                ModMobEffects.LAVA_ERUPTION.get(), -1, 0, false, true), null);
        }

        // ── 常时效果 ──────────────────────────────────────────────
        // 抗性提升 IV（amplifier=3），永久
        net.minecraft.world.effect.MobEffectInstance resistance = darkJogo.m_21124_(MobEffects.f_19606_);
        // Resistance is re-applied on every tick that the current instance is missing, is not
        // amplifier 3, or is not infinite.
        if (resistance == null || resistance.m_19564_() != 3 || resistance.m_19557_() != -1) {
            darkJogo.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.f_19606_, -1, 3, false, false), null);
        }

        // 领域展开中时将 amplifier 锁定为 1，保留剩余时长
        net.minecraft.world.effect.MobEffectInstance domain =
            darkJogo.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Runs on every tick the amplifier differs from 1, copying the current remaining duration
        // into the new instance so the domain does not last longer.
        if (domain != null && domain.m_19564_() != 1) {
            int duration = domain.m_19557_();
            darkJogo.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), duration, 1, false, false), null);
        }

        // 移除脑损伤效果
        if (darkJogo.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())) {
            darkJogo.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
        }

        // ── HP 百分比计算 ─────────────────────────────────────────
        double maxHp = darkJogo.m_21233_();
        // Zero max health yields 0%, which is at or below the threshold; for example, 120 of 400
        // HP gives 30.0.
        double hpPct = maxHp > 0.0 ? (darkJogo.m_21223_() / maxHp) * 100.0 : 0.0;

        // ── 最大陨石（50% 触发，200 刻冷却） ───────────
        // 术式被封锁或处于咒灵操术维度时跳过。
        boolean canUseMeteor = !rjjk$isTechniqueLocked(darkJogo) && !rjjk$isBeingAbsorbed(darkJogo);
        // A cooldown key that was never written reads as 0, so the cooldown counts as done from
        // the entity's first tick.
        long gameTime = darkJogo.m_9236_().m_46467_();
        boolean meteorCooldownDone = darkJogo.getPersistentData()
            .m_128454_(KEY_METEOR_COOLDOWN_UNTIL) <= gameTime;
        boolean meteorActive = darkJogo.getPersistentData().m_128471_(KEY_METEOR_ACTIVE);

        // While a round is active the procedure is called only if usable, but the cnt1 check still
        // runs, so a locked or absorbed entity can still end its round.
        if (meteorActive) {
            // 本轮执行中：每 tick 持续调用 MaximumMeteorProcedure。
            if (canUseMeteor) MaximumMeteorProcedure.execute(darkJogo.m_9236_(), darkJogo);
            // cnt1 >= 160 时本轮结束，进入冷却。
            if (darkJogo.getPersistentData().m_128459_("cnt1") >= 160) {
                // cnt1 is only read here, not reset; the round ends on the first tick it is 160 or
                // more, and the 200-tick cooldown restarts from that tick.
                darkJogo.getPersistentData().m_128379_(KEY_METEOR_ACTIVE, false);
                darkJogo.getPersistentData().m_128356_(KEY_METEOR_COOLDOWN_UNTIL, gameTime + METEOR_COOLDOWN_TICKS);
            }
        } else if (canUseMeteor && meteorCooldownDone
            && !darkJogo.getPersistentData().m_128471_(KEY_METEOR_50)
            && hpPct <= METEOR_HP_THRESHOLD) {
            // HP 首次降至 50% 及以下时触发一次。
            darkJogo.getPersistentData().m_128379_(KEY_METEOR_50, true);
            // KEY_METEOR_50 is never cleared in this class, so the meteor triggers once for the
            // entity's persistent data, even if HP later recovers and falls again.
            darkJogo.getPersistentData().m_128379_(KEY_METEOR_ACTIVE, true);
            // This cooldown is rewritten when the round ends, so the wait that matters counts from
            // the end of the round; the first procedure call happens on this same tick.
            darkJogo.getPersistentData().m_128356_(KEY_METEOR_COOLDOWN_UNTIL, gameTime + METEOR_COOLDOWN_TICKS);
            MaximumMeteorProcedure.execute(darkJogo.m_9236_(), darkJogo);
        }

        // ── 每 2 tick 对周围所有非友军施加持续伤害 ──
        if (darkJogo.f_19797_ % LAVA_BURN_INTERVAL_TICKS == 0) {
            // The box is the entity's block cell grown by 10 on each side, a cube 21 blocks wide;
            // every non-friendly entity inside takes 100 damage every 2 ticks of the entity's own
            // age, which is 1000 per second before reductions.
            AABB box = new AABB(darkJogo.m_20183_()).m_82400_(LAVA_BURN_RADIUS);
            for (LivingEntity target : darkJogo.m_9236_().m_6443_(LivingEntity.class, box,
                t -> t != darkJogo)) {
                if (t_friendly(darkJogo, target)) continue;
                target.m_6469_(darkJogo.m_269291_().m_269549_(), LAVA_BURN_DAMAGE);
            }
        }
    }

    /**
     * 友军判定：group_1 标签或咒灵操术友方。
     */
    private static boolean t_friendly(LivingEntity source, LivingEntity target) {
        // A target is spared if its type has the forge:group_1 tag or JujutsuEntityCompat reports
        // it as friendly to the source.
        return target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)
            || JujutsuEntityCompat.isCursedSpiritManipulationFriendly(source, target);
    }

    /** 持有 LAVA_ERUPTION 的 DarkJogo：造成伤害 ×1.3，受到伤害 ×0.8。 */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // If one DarkJogo hurts another, both scalings apply in order: 1.3 then 0.8 gives 1.04, so
        // 100 becomes 104.
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity victim = event.getEntity();
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;

        // ── DarkJogo 攻击伤害 1.3× ────────────────
        if (attacker instanceof DarkJogoEntity
            && attacker.m_21023_(ModMobEffects.LAVA_ERUPTION.get())) {
            event.setAmount(event.getAmount() * LAVA_ERUPTION_DAMAGE_BONUS);
        }

        // ── DarkJogo 受伤减免 ────────────────────────────────────
        if (victim instanceof DarkJogoEntity
            && victim.m_21023_(ModMobEffects.LAVA_ERUPTION.get())) {
            event.setAmount(event.getAmount() * LAVA_ERUPTION_DAMAGE_REDUCTION);
        }
    }

    /**
     * 术式封锁判定：持有 CancelCursedTechnique，或缓慢效果 amplifier ≥ 99 时视为封锁。
     */
    private static boolean rjjk$isTechniqueLocked(LivingEntity entity) {
        // Either condition alone locks the technique; a slowness amplifier of 98 or lower does
        // not.
        if (entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) return true;
        net.minecraft.world.effect.MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
        return slow != null && slow.m_19564_() >= 99;
    }

    /** 是否处于咒灵操术维度（被吸收）。 */
    private static boolean rjjk$isBeingAbsorbed(LivingEntity entity) {
        // Absorption is judged only by which dimension the entity is in.
        return entity.m_9236_().m_46472_()
            .equals(ResourceKey.m_135785_(
                Registries.f_256858_,
                new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
    }
}
