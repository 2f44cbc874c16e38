package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruUnsealedEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gojo third domain-expansion upgrade.
 *
 * <p>From the third domain expansion on, each active domain expansion is forced to amplifier 1.
 * Earlier expansions are left untouched.
 *
 * <p>Detection uses the {@code DOMAIN_EXPANSION} mob effect.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GojoSatoruDomainHandler {

    /** Domain expansion count from which each expansion is forced to amplifier 1. */
    private static final int TRIGGER_DOMAIN_COUNT = 3;

    /**
     * Not used; the forced amplifier is the literal 1 further down.
     */
    private static final int DOMAIN_EXPANSION_LEVEL = 2;

    /**
     * These keys live in the entity's persistent data, so the count and edge state survive across
     * ticks and saves.
     */
    private static final String DOMAIN_COUNT_KEY = "rjjk_gojo_domain_count";
    private static final String PREV_HAS_DOMAIN_KEY = "rjjk_gojo_prev_has_domain";
    private static final String THIRD_DOMAIN_ACTIVE_KEY = "rjjk_gojo_third_domain_active";

    private GojoSatoruDomainHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Server side only, so the count is kept once and client copies do not double it.
        if (entity == null || entity.m_9236_().f_46443_) return;

        // Only the plain Gojo Satoru — not the Gojo cursed spirit or the Unsealed variant.
        if (!(entity instanceof GojoSatoruEntity)
                || entity instanceof GojoCursedSpiritEntity
                || entity instanceof GojoSatoruUnsealedEntity) return;

        // Leave the domain alone during a bond fight to the death.
        if (entity.m_21023_(ModMobEffects.BOND_FIGHT_TO_DEATH.get())) return;

        CompoundTag tag = entity.getPersistentData();
        boolean hasDomain = entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // A missing key reads as false, so a domain already active on the first tick still counts
        // as a new expansion.
        boolean prevHasDomain = tag.m_128471_(PREV_HAS_DOMAIN_KEY);

        // Rising edge of a domain: count it.
        if (hasDomain && !prevHasDomain) {
            // A missing count reads as 0, so the first expansion stores 1 and the third stores 3,
            // the first to set the flag.
            int count = tag.m_128451_(DOMAIN_COUNT_KEY) + 1;
            tag.m_128405_(DOMAIN_COUNT_KEY, count);
            if (count >= TRIGGER_DOMAIN_COUNT) {
                tag.m_128379_(THIRD_DOMAIN_ACTIVE_KEY, true);
            }
        }
        // Written every tick so the next tick can spot a rising edge; writing it only on change
        // would count one long domain over and over.
        tag.m_128379_(PREV_HAS_DOMAIN_KEY, hasDomain);

        // The flag only lasts for one domain, so each later expansion has to set it again on its
        // own rising edge.
        if (!hasDomain) {
            // Domain ended — clear the flag until the next expansion is counted.
            if (tag.m_128471_(THIRD_DOMAIN_ACTIVE_KEY)) {
                tag.m_128379_(THIRD_DOMAIN_ACTIVE_KEY, false);
            }
            return;
        }

        if (!tag.m_128471_(THIRD_DOMAIN_ACTIVE_KEY)) return;

        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Guards against the effect vanishing between the has-effect check and this lookup.
        if (domain == null) return;

        // Re-apply the domain at amplifier 1, keeping its remaining duration and flags.
        if (domain.m_19564_() != 1) {
            // Only replaced when the amplifier differs, so a domain already at 1 is not re-added
            // each tick.
            entity.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    domain.m_19557_(),
                    1,
                    domain.m_19571_(),
                    domain.m_19572_(),
                    domain.m_19575_()
            ), null);
        }
    }
}
