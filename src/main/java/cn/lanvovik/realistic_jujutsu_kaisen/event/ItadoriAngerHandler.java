/*
 * Gives non-special-grade Itadori entities an anger state when their health is low. The tick
 * handler works out the state on the server, stores it in persistent data and keeps the
 * ITADORI_ANGER effect in line with it. The hurt handler reads only the stored flag to scale
 * damage, so it depends on a tick having run since health last changed. The damage-taken and
 * damage-dealt multipliers are applied one after the other and can both apply to the same hit.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 虎杖（非特级）特殊状态：血量低于 40% 时进入"激怒"，受到伤害减少 30%，造成伤害增加 10%。
 *
 * <p>激怒状态在每 tick 事件中判定，并把结果写入 PersistentData；
 * 伤害修正则在 {@code LivingHurtEvent} 中应用。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class ItadoriAngerHandler {
    private static final float ITADORI_HP_THRESHOLD_PCT = 0.40f;
    private static final float DAMAGE_TAKEN_REDUCTION = 0.70f;
    private static final float DAMAGE_DEALT_INCREASE = 1.10f;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (!isItadori(entity)) return;

        boolean wasAngry = entity.getPersistentData().m_128471_("rjjk_anger_active");
        // With a maximum health of 20 the threshold is 8: health 7.9 is angry and health 8 is not.
        boolean isAngry = entity.m_21223_() < entity.m_21233_() * ITADORI_HP_THRESHOLD_PCT;

        // The flag is written only when the state changes.
        if (wasAngry != isAngry) {
            entity.getPersistentData().m_128379_("rjjk_anger_active", isAngry);
        }

        if (isAngry) {
            // Applied every tick while angry, with a duration of -1 and amplifier 0.
            entity.m_7292_(new MobEffectInstance(ModMobEffects.ITADORI_ANGER.get(), -1, 0, false, true, true));
        } else {
            entity.m_21195_(ModMobEffects.ITADORI_ANGER.get());
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // This handler has no side check, unlike the tick handler.
        LivingEntity victim = event.getEntity();
        LivingEntity attacker = null;
        if (event.getSource().m_7639_() instanceof LivingEntity src) {
            attacker = src;
        }

        // Takes effect when the victim is an angry Itadori.
        if (isItadori(victim) && isAngerActive(victim)) {
            event.setAmount(event.getAmount() * DAMAGE_TAKEN_REDUCTION);
        }

        // Multiplies the already-reduced amount, so a 10 damage hit between two angry Itadori
        // entities becomes 10 × 0.7 × 1.1 = 7.7.
        if (attacker != null && isItadori(attacker) && isAngerActive(attacker)) {
            event.setAmount(event.getAmount() * DAMAGE_DEALT_INCREASE);
        }
    }

    private static boolean isItadori(LivingEntity entity) {
        // Special-grade Itadori entities are excluded from both the tick and the hurt logic.
        return JujutsuEntityCompat.isItadori(entity) && !JujutsuEntityCompat.isSpecialGradeItadori(entity);
    }

    private static boolean isAngerActive(LivingEntity entity) {
        return entity.getPersistentData().m_128471_("rjjk_anger_active");
    }
}
