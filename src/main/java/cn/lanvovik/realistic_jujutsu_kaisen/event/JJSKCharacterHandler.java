/*
 * Adjusts combat for a few character types on each living tick and each hurt event. The tick
 * handler keeps a permanent BLOOD_ARMOR effect on special-grade Itadori (unless its technique is
 * locked) and on ChosoShinjukuEntity, and strips the anger effect from Itadori. While a Takaba
 * holds DOMAIN_EXPANSION, every 100 game ticks it binds eligible entities inside its domain box
 * with two strong effects. The hurt handler then scales damage by multiplying factors in sequence:
 * blood-armor reductions for the victim first, then the residue and SUB_LIGHT bonuses for the
 * attacker.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChosoShinjukuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 角色专属逻辑处理器。
 * <p>
 * 包含特级虎杖与长素的血色护甲维持、Takaba 领域恶意灵光照射及相关伤害修正。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class JJSKCharacterHandler {

    /** 血色护甲额外减免比例，10% */
    private static final float SPECIAL_ITADORI_BLOOD_ARMOR_REDUCTION = 0.90f;
    /**
     * Damage taken by an armored ChosoShinjukuEntity is multiplied by this, so a 10-point hit
     * becomes 7. Like the Itadori constant above, it is the fraction kept, not the fraction
     * removed.
     */
    private static final float CHOSO_SHINJUKU_BLOOD_ARMOR_REDUCTION = 0.70f;

    /** 恶意灵光残痕额外增伤比例，5% */
    private static final float SUB_LIGHT_RESIDUE_DAMAGE_BONUS = 1.05f;

    /** 恶意灵光额外增伤比例，10% */
    private static final float SUB_LIGHT_DAMAGE_BONUS = 1.10f;

    /** 领域内恶意灵光照射间隔（tick），5 秒 */
    private static final int DOMAIN_BIND_INTERVAL_TICKS = 100;

    /** 恶意灵光 debuff 持续时间（tick） */
    private static final int BIND_REFRESH_DURATION = 120;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Returns at once when the level's f_46443_ flag is set, so none of the effect changes
        // below run in that case.
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity entity = event.getEntity();

        // The two Takaba tests are joined by or, so an entity matching both still runs the domain
        // logic only once.
        if (JujutsuEntityCompat.isTakaba(entity) || JujutsuEntityCompat.isTakabaLeader(entity)) {
            controlTakabaDomain(entity);
        }

        if (JujutsuEntityCompat.isSpecialGradeItadori(entity)) {
            handleSpecialGradeItadori(entity);
        }

        // The three checks are independent, so an entity matching more than one runs each matching
        // handler in this order.
        if (entity instanceof ChosoShinjukuEntity) {
            handleChosoShinjuku(entity);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity victim = event.getEntity();
        // Attacker stays null when the source yields no LivingEntity, and that turns off both
        // attacker-side bonuses below.
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;

        // 特级虎杖额外承伤减免
        if (JujutsuEntityCompat.isSpecialGradeItadori(victim)
                && victim.m_21023_(ModMobEffects.BLOOD_ARMOR.get())) {
            event.setAmount(event.getAmount() * SPECIAL_ITADORI_BLOOD_ARMOR_REDUCTION);
        }

        if (victim instanceof ChosoShinjukuEntity
                && victim.m_21023_(ModMobEffects.BLOOD_ARMOR.get())) {
            event.setAmount(event.getAmount() * CHOSO_SHINJUKU_BLOOD_ARMOR_REDUCTION);
        }

        // Takaba 恶意灵光残痕增伤 5%
        if (attacker != null
                && (JujutsuEntityCompat.isTakaba(attacker) || JujutsuEntityCompat.isTakabaLeader(attacker))
                && attacker.m_21023_(ModMobEffects.SUB_LIGHT_RESIDUE.get())) {
            event.setAmount(event.getAmount() * SUB_LIGHT_RESIDUE_DAMAGE_BONUS);
        }

        // 恶意灵光额外增伤 10%
        if (attacker != null && attacker.m_21023_(ModMobEffects.SUB_LIGHT.get())) {
            // Unlike the residue bonus, this one applies to any living attacker with SUB_LIGHT.
            // Stacked factors multiply: an armored Itadori hit for 20 by a Takaba with both
            // effects takes 20 × 0.90 × 1.05 × 1.10 ≈ 20.79.
            event.setAmount(event.getAmount() * SUB_LIGHT_DAMAGE_BONUS);
        }
    }

    /** Takaba 领域内周期性恶意灵光照射 */
    private static void controlTakabaDomain(LivingEntity takaba) {
        if (!takaba.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        // Uses the level's game time modulo 100, so the pulse fires only on ticks 0, 100, 200 and
        // so on, and every Takaba in a domain pulses on the same ticks.
        if (takaba.m_9236_().m_46467_() % DOMAIN_BIND_INTERVAL_TICKS != 0L) return;

        double xCenter = takaba.getPersistentData().m_128459_("x_pos_doma");
        double yCenter = takaba.getPersistentData().m_128459_("y_pos_doma");
        double zCenter = takaba.getPersistentData().m_128459_("z_pos_doma");
        // A stored center of exactly (0, 0, 0) is treated as unset and skips the pulse.
        if (xCenter == 0 && yCenter == 0 && zCenter == 0) return;

        double myFriendNum = takaba.getPersistentData().m_128459_("friend_num");
        double mapRadius = JujutsucraftModVariables.MapVariables.get(takaba.m_9236_()).DomainExpansionRadius;
        Vec3 center = new Vec3(xCenter, yCenter, zCenter);
        // The box grows from the single center point by the shared domain radius, at least 1
        // block, so a radius of 20 gives a 40-block cube whose corners lie farther out than the
        // radius.
        AABB domainBox = new AABB(center, center)
                .m_82400_(Math.max(mapRadius, 1.0));

        for (Entity target : takaba.m_9236_().m_6443_(Entity.class, domainBox,
                e -> e != takaba)) {
            if (!(target instanceof LivingEntity livingTarget)) continue;
            if (livingTarget.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) continue;
            if (livingTarget.getPersistentData().m_128459_("select") != 0) continue;
            if (livingTarget.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;

            double targetFriendNum = livingTarget.getPersistentData().m_128459_("friend_num");
            // Allies share the Takaba's nonzero friend_num. A Takaba whose friend_num is 0 matches
            // nobody, so every other eligible entity is bound. Players passing either the m_7500_
            // or the m_5833_ check are also skipped.
            if ((myFriendNum != 0 && myFriendNum == targetFriendNum)
                    || (livingTarget instanceof Player p && (p.m_7500_() || p.m_5833_()))) {
                continue;
            }

            applyMaliciousLightBinding(livingTarget);
        }
    }

    /** 施加恶意灵光 debuff：高等级缓慢 + 高等级跳跃提升 */
    private static void applyMaliciousLightBinding(LivingEntity target) {
        // 120 ticks outlasts the 100-tick pulse interval, so a target that stays in the domain is
        // rebound before the effects lapse.
        int dur = BIND_REFRESH_DURATION;
        // Amplifier 10 is well below the 99 threshold that isTechniqueLocked reads as a lock, so
        // this binding alone never removes an Itadori's armor.
        target.m_147215_(new MobEffectInstance(MobEffects.f_19597_, dur, 10, true, true), null);
        target.m_147215_(new MobEffectInstance(MobEffects.f_19603_, dur, 200, true, true), null);
    }

    /** 特级虎杖血色护甲维持 */
    private static void handleSpecialGradeItadori(LivingEntity entity) {
        // 封印 = CANCEL_CURSED_TECHNIQUE 效果 或 Slowness ≥ 99
        if (isTechniqueLocked(entity)) {
            // 封印中：禁用血色护甲
            entity.m_21195_(ModMobEffects.BLOOD_ARMOR.get());
        } else {
            // 未封印：确保血色护甲保持生效
            if (!entity.m_21023_(ModMobEffects.BLOOD_ARMOR.get())) {
                // Duration -1 makes the effect permanent. Because it is re-added on any tick where
                // it is missing, removing it elsewhere lasts at most one tick while the technique
                // is unlocked.
                entity.m_7292_(new MobEffectInstance(ModMobEffects.BLOOD_ARMOR.get(), -1, 0, false, true, true));
            }
        }

        // 生气状态始终禁用
        entity.m_21195_(ModMobEffects.ITADORI_ANGER.get());
        // The flag is forced false every tick, together with removing ITADORI_ANGER, so anger can
        // never stay on.
        entity.getPersistentData().m_128379_("rjjk_anger_active", false);
    }

    /** 判断虎杖是否处于术式封印状态 */
    private static boolean isTechniqueLocked(LivingEntity entity) {
        // CANCEL_CURSED_TECHNIQUE = 术式封印
        if (entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) return true;
        // Slowness ≥ 99 = 实质行动不能
        var slow = entity.m_21124_(MobEffects.f_19597_);
        // Amplifiers are zero-based, so 99 means effect level 100.
        return slow != null && slow.m_19564_() >= 99;
    }

    /** 长素（新宿）血色护甲维持 */
    private static void handleChosoShinjuku(LivingEntity entity) {
        // There is no lock check here, unlike for Itadori, so the armor is restored on every tick
        // it is missing.
        if (!entity.m_21023_(ModMobEffects.BLOOD_ARMOR.get())) {
            entity.m_7292_(new MobEffectInstance(ModMobEffects.BLOOD_ARMOR.get(), -1, 0, false, true, true));
        }
    }
}
