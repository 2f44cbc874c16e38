/*
 * For jujutsucraft's DaburaKarabaEntity, this handler starts skill 4815 one time once its health
 * falls to 40% or less of its maximum. It does this by writing the skill value, setting a used
 * flag and adding a CURSED_TECHNIQUE effect. Seeing skill 4815 on any tick sets a sticky awakening
 * flag. From then on, each tick keeps a custom WARRIOR_AWAKENING effect and two vanilla effects at
 * amplifier 2 in place.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class DaburaKarabaHandler {

    private static final double DABURA15_SKILL = 4815.0D;

    private static final double HEALTH_THRESHOLD = 0.4D;

    /**
     * Persistent flag that limits the skill 4815 trigger to one time per entity.
     */
    private static final String USED_KEY = "rjjk_dabura15_used";

    private static final String AWAKENING_KEY = "rjjk_warrior_awakening";

    private static final int AWAKENING_HASTE_AMPLIFIER = 2;

    private static final int AWAKENING_SPEED_AMPLIFIER = 2;

    private DaburaKarabaHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof DaburaKarabaEntity)) {
            return;
        }

        CompoundTag data = entity.getPersistentData();

        // The awakening flag becomes true on the first tick the skill value equals 4815 and is
        // never cleared here, so the effects keep being maintained after the skill value changes
        // back.
        if (data.m_128471_(AWAKENING_KEY) || data.m_128459_("skill") == DABURA15_SKILL) {
            data.m_128379_(AWAKENING_KEY, true);
            maintainWarriorAwakening(entity);
        }

        if (data.m_128471_(USED_KEY)) {
            return;
        }

        // The first test skips entities with a non-positive maximum. The second lets the trigger
        // through only at or below 40% of the maximum: with a maximum of 100, a value of 40 passes
        // and 41 returns.
        if (entity.m_21233_() <= 0.0F || entity.m_21223_() > entity.m_21233_() * HEALTH_THRESHOLD) {
            return;
        }

        // These effects and a running skill only delay the trigger; USED_KEY stays unset, so the
        // check repeats on later ticks.
        if (entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            return;
        }

        if (data.m_128459_("skill") != 0.0D) {
            return;
        }

        // The used flag is set together with the skill value, so this branch cannot run again for
        // the same entity.
        data.m_128379_(USED_KEY, true);
        data.m_128347_("skill", DABURA15_SKILL);

        entity.m_147215_(new MobEffectInstance(
                JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false), null);
    }

    /**
     * The custom effect is added only when absent and is never refreshed while present.
     */
    private static void maintainWarriorAwakening(LivingEntity entity) {
        if (!entity.m_21023_(ModMobEffects.WARRIOR_AWAKENING.get())) {
            entity.m_147215_(new MobEffectInstance(
                    ModMobEffects.WARRIOR_AWAKENING.get(),
                    Integer.MAX_VALUE, 0, false, true, true), null);
        }

        maintainVanillaEffect(entity, MobEffects.f_19598_, AWAKENING_HASTE_AMPLIFIER);
        maintainVanillaEffect(entity, MobEffects.f_19596_, AWAKENING_SPEED_AMPLIFIER);
    }

    // Reapplies the effect unless it is already strong enough and not about to expire
    private static void maintainVanillaEffect(LivingEntity entity, MobEffect effect, int amplifier) {
        // With a 200-tick margin, an effect at amplifier 2 with 150 ticks left is reapplied, and
        // one at amplifier 3 with 1000 ticks left is kept. Any reapplication uses
        // Integer.MAX_VALUE duration.
        MobEffectInstance current = entity.m_21124_(effect);
        if (current != null
                && current.m_19564_() >= amplifier
                && current.m_19557_() > 200) {
            return;
        }
        entity.m_147215_(new MobEffectInstance(
                effect, Integer.MAX_VALUE, amplifier, false, false, false), null);
    }
}
