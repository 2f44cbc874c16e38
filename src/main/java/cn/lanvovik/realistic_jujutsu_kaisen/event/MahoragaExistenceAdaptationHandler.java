/*
 * Server-side handlers that let a Mahoraga adapt to individual opponents. Each tick the Mahoraga's
 * valid current target gets one tick added to a per-UUID counter in the Mahoraga's persistent
 * data; at 13200 that UUID is marked adapted and every player in the level is told. From then on,
 * damage that ultimateOwner resolves to that Mahoraga gains half the victim's m_21233_ value plus
 * the spear effects, and damage the adapted opponent deals to the Mahoraga is cut to a tenth.
 * Counters and flags live in each Mahoraga's own data, so each one adapts separately.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 魔虚罗对当前攻击目标累计适应时间；累计满 {@link #EXISTENCE_ADAPT_TICKS} 后视为已适应该目标的存在本身：
 * 对其额外造成目标最大生命值 50% 的伤害并施加矛效果，且该目标对魔虚罗造成的伤害降为 10%。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class MahoragaExistenceAdaptationHandler {

    /** 11 分钟 × 20 tick/秒 */
    private static final int EXISTENCE_ADAPT_TICKS = 13200;
    /** 适应后：额外造成目标最大生命值 50% 的伤害 */
    private static final float EXTRA_MAX_HP_DAMAGE = 0.5f;
    /** 已适应目标对魔虚罗造成的伤害倍率 */
    private static final float INCOMING_DAMAGE_MULTIPLIER = 0.1f;
    /** 索敌半径 */
    private static final double COMBAT_RANGE = 128.0;

    /**
     * Compound mapping opponent UUID to accumulated targeting ticks; it is never reset, so time on
     * the same target across separate engagements adds up.
     */
    private static final String TIME_KEY = "rjjk_mah_existence_time";
    /**
     * Compound mapping opponent UUID to true once adaptation is reached; read by both damage
     * handlers through isExistenceAdapted.
     */
    private static final String ADAPTED_KEY = "rjjk_mah_existence_adapted";

    private MahoragaExistenceAdaptationHandler() {}

    @SubscribeEvent
    public static void onMahoragaTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga)) {
            return;
        }

        LivingEntity opponent = combatOpponent(mahoraga);
        if (opponent == null) {
            return;
        }
        String uuid = opponent.m_20149_();
        CompoundTag data = mahoraga.getPersistentData();
        // Adapted opponents stop counting, which also means the announcement is sent only once per
        // opponent.
        if (data.m_128469_(ADAPTED_KEY).m_128471_(uuid)) {
            return;
        }

        CompoundTag times = data.m_128469_(TIME_KEY);
        long ticks = times.m_128454_(uuid) + 1;
        times.m_128356_(uuid, ticks);
        // The compound is put back under TIME_KEY so the updated count is stored whether or not
        // the read returned the compound already held in data.
        data.m_128365_(TIME_KEY, times);

        // Only ticks where this UUID is the valid target count, so 13200 here means 13200 such
        // ticks, not continuous time.
        if (ticks >= EXISTENCE_ADAPT_TICKS) {
            CompoundTag adapted = data.m_128469_(ADAPTED_KEY);
            adapted.m_128379_(uuid, true);
            data.m_128365_(ADAPTED_KEY, adapted);
            announceAdaptation(mahoraga, opponent);
        }
    }

    /**
     * 当前攻击目标：需存活、位于同一维度且在 {@link #COMBAT_RANGE} 半径内，否则返回 null。
     */
    private static LivingEntity combatOpponent(Mob mahoraga) {
        LivingEntity target = mahoraga.m_5448_();
        // Rejecting the Mahoraga itself keeps it from ever adapting to itself.
        if (target == null || !target.m_6084_() || target == mahoraga) {
            return null;
        }
        if (target.m_9236_() != mahoraga.m_9236_()) {
            return null;
        }
        // Squared distance is compared with 128 squared, 16384, so no square root is needed.
        if (mahoraga.m_20280_(target) > COMBAT_RANGE * COMBAT_RANGE) {
            return null;
        }
        return target;
    }

    /**
     * Builds one literal message with the opponent's display name and sends it to each player from
     * level.m_6907_(); nothing is sent outside a ServerLevel.
     */
    private static void announceAdaptation(LivingEntity mahoraga, LivingEntity opponent) {
        if (!(mahoraga.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Component message = Component.m_237113_(
                "魔虚罗已经适应了" + opponent.m_7755_().getString() + "存在本身");
        for (ServerPlayer player : level.m_6907_()) {
            player.m_213846_(message);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMahoragaDealDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // The source's m_7640_ entity is resolved through ultimateOwner, so projectiles and
        // entities owned by a Mahoraga count as its hits; a Mahoraga that itself has a resolvable
        // living OWNER_UUID resolves past itself and does not match.
        Entity attacker = ultimateOwner(event.getSource().m_7640_());
        if (!(attacker instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga)) {
            return;
        }
        if (mahoraga == victim) {
            return;
        }
        if (!isExistenceAdapted(mahoraga, victim.m_20149_())) {
            return;
        }
        // Example: a victim with m_21233_ of 40 hit for 6 takes 6 + 20 = 26.
        event.setAmount(event.getAmount() + victim.m_21233_() * EXTRA_MAX_HP_DAMAGE);
        applyInvertedSpearEffect(victim);
    }

    /**
     * 矛效果：施加禁止术式与不稳定，并移除无下限效果。
     */
    private static void applyInvertedSpearEffect(LivingEntity victim) {
        // Both effects use amplifier 0 and last only 1 and 10 ticks, so they hold while adapted
        // hits keep landing, and the infinity effect is removed outright on every such hit.
        victim.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 1, 0, false, false));
        victim.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.UNSTABLE.get(), 10, 0, false, false));
        victim.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMahoragaHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga)) {
            return;
        }
        Entity attacker = ultimateOwner(event.getSource().m_7640_());
        // Non-living resolved sources and self-damage leave the amount unchanged.
        if (!(attacker instanceof LivingEntity enemy) || enemy == mahoraga) {
            return;
        }
        if (!isExistenceAdapted(mahoraga, enemy.m_20149_())) {
            return;
        }
        // 已适应的敌人造成的伤害降为 10%
        event.setAmount(event.getAmount() * INCOMING_DAMAGE_MULTIPLIER);
    }

    /**
     * Shared lookup for both damage handlers, keyed by the same m_20149_ string the tick handler
     * writes.
     */
    private static boolean isExistenceAdapted(LivingEntity mahoraga, String enemyUuid) {
        return mahoraga.getPersistentData().m_128469_(ADAPTED_KEY).m_128471_(enemyUuid);
    }

    /**
     * Unlike the combat handler's isMahoragaAttacker, this does not stop at a Mahoraga: it follows
     * up to four OWNER_UUID links and returns the last entity reached, or the starting entity when
     * none resolves; null only for null input.
     */
    private static Entity ultimateOwner(Entity direct) {
        if (direct == null) {
            return null;
        }
        Entity current = direct;
        // A projectile is replaced by its m_19749_ entity only when that is living, before the
        // ownership links are followed.
        if (current instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity) {
            current = proj.m_19749_();
        }
        for (int i = 0; i < 4; i++) {
            String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) {
                break;
            }
            Entity owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(), ownerUuid);
            if (!(owner instanceof LivingEntity) || owner == current) {
                break;
            }
            current = owner;
        }
        return current;
    }

}
