/*
 * Keeps brain-death debuffs on flagged living entities every server tick and adds three minutes of
 * fatigue whenever brain damage is applied. The tick handler checks the rjjk_brain_death flag and
 * then calls applyVoidDebuffs. That method only replaces an effect that is missing, finite or at
 * the wrong amplifier.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the brain-death state on entities flagged with {@code rjjk_brain_death}.
 *
 * <p>Applied permanently while the flag is set:
 * <ul>
 *   <li>brain_damage lv4,</li>
 *   <li>three vanilla debuffs at amplifier 99,</li>
 *   <li>COOLDOWN_TIME_COMBAT amplifier 1,</li>
 *   <li>CURSED_TECHNIQUE amplifier 0.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BrainDeathHandler {

    /**
     * 20 ticks per second × 60 × 3 gives 3600 ticks.
     */
    private static final int BRAIN_DAMAGE_FATIGUE_DURATION = 20 * 60 * 3;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();

        if (entity.getPersistentData().m_128471_("rjjk_brain_death")) {
            applyVoidDebuffs(entity);
        }
    }

    /**
     * Whenever brain_damage is applied, also applies fatigue for 3 minutes.
     */
    @SubscribeEvent
    public static void onBrainDamageAdded(net.minecraftforge.event.entity.living.MobEffectEvent.Added event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        MobEffectInstance instance = event.getEffectInstance();
        // Compares the effect type by identity with the registered brain damage effect and ignores
        // every other effect. This also fires for the brain damage that applyVoidDebuffs adds, so
        // brain death brings fatigue too.
        if (instance != null && instance.m_19544_() == JujutsucraftModMobEffects.BRAIN_DAMAGE.get()) {
            event.getEntity().m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.FATIGUE.get(), BRAIN_DAMAGE_FATIGUE_DURATION, 0, false, false));
        }
    }

    /** Refresh all brain-death debuffs with infinite durations. */
    public static void applyVoidDebuffs(LivingEntity entity) {
        applyInfinite(entity, JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 4);
        applyInfinite(entity, MobEffects.f_19597_, 99);
        applyInfinite(entity, MobEffects.f_19610_, 99);
        applyInfinite(entity, MobEffects.f_19613_, 99);
        applyInfinite(entity, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 1);
        applyInfinite(entity, JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 0);
    }

    private static void applyInfinite(LivingEntity entity, net.minecraft.world.effect.MobEffect effect,
                                      int amplifier) {
        MobEffectInstance existing = entity.m_21124_(effect);
        // A duration of -1 marks an infinite effect. For example, an existing brain damage at
        // amplifier 2 with 200 ticks left fails this check and is replaced by an infinite one at
        // amplifier 4. An exact match is left alone, so the per-tick call does not re-add it each
        // tick.
        if (existing == null || existing.m_19557_() != -1 || existing.m_19564_() != amplifier) {
            entity.m_7292_(new MobEffectInstance(effect, -1, amplifier, false, false));
        }
    }
}
