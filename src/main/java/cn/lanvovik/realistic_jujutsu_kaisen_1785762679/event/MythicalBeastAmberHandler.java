/*
 * Keeps the mythical beast amber effect's stat bonuses in step with the effect, checking again on
 * every living tick for Kashimo Hajime entities and players. While the effect is present,
 * applyBonuses enforces an infinite hidden Haste at amplifier 0. For players it also enforces an
 * infinite Strength, and for NPCs it adds a fixed max-health modifier and a one-time heal. Once
 * the effect is gone, removeBonuses strips only what matches those same signatures. State between
 * ticks lives in the entity's persistent data: a flag recording that the heal was given, and the
 * Strength amplifier captured when amber first applied to a player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 神兽琥珀效果的对应逻辑：
 * 给与急迫效果；玩家给与力量；
 * 增血，给NPC最大血量 +200，并立即回复200点生命。
 */
@Mod.EventBusSubscriber(modid = { "realistic_jujutsu_kaisen_1785762679" })
public class MythicalBeastAmberHandler {

    // A fixed UUID lets the max-health modifier be found and removed later, and lets the apply
    // path detect an existing copy instead of stacking a second one.
    private static final UUID AMBER_HP_MOD = UUID.fromString("9f3c6a1e-2b4d-4f7e-8a1c-5d2e9b0f3c71");
    private static final String HP_APPLIED_KEY = "rjjk_amber_hp_applied";
    private static final String STRENGTH_BASE_KEY = "rjjk_amber_strength_base";
    /** NPC 最大生命加成数值。 */
    private static final double NPC_MAX_HEALTH_BONUS = 200.0;
    /** NPC 获得神兽琥珀时立即回复的生命量。 */
    private static final int NPC_HEAL_AMOUNT = 200;
    /** Player bonus added to the Strength amplifier recorded when Amber was first applied. */
    private static final int PLAYER_AMBER_STRENGTH_BONUS = 0;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // Only these two kinds are handled; every other living entity is skipped before the effect
        // lookup.
        if (!(entity instanceof KashimoHajimeEntity) && !(entity instanceof Player)) {
            return;
        }
        boolean hasAmber = entity.m_21023_((MobEffect) JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        // This branch runs on every tick, so applyBonuses checks the current state first and only
        // writes when something differs.
        if (hasAmber) {
            applyBonuses(entity);
        } else {
            removeBonuses(entity);
        }
    }

    private static void applyBonuses(LivingEntity entity) {
        boolean isPlayer = entity instanceof Player;
        MobEffectInstance haste = entity.m_21124_(MobEffects.f_19598_);
        // Haste is replaced unless it is already exactly amplifier 0 with duration -1 (infinite).
        // A stronger or timed Haste is overwritten: Haste II (amplifier 1) becomes amplifier 0.
        if (haste == null || haste.m_19564_() != 0 || haste.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19598_, -1, 0, false, false), null);
        }
        if (isPlayer) {
            // The base is captured only on the first amber tick, so Strength the player already
            // held is kept. A player with Strength II (amplifier 1) gets base 1 and an infinite
            // Strength at 1 + PLAYER_AMBER_STRENGTH_BONUS; a player with no Strength gets base 0.
            if (!entity.getPersistentData().m_128441_(STRENGTH_BASE_KEY)) {
                entity.getPersistentData().m_128405_(STRENGTH_BASE_KEY, getStrengthAmplifier(entity));
            }
            int base = entity.getPersistentData().m_128451_(STRENGTH_BASE_KEY);
            MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
            if (strength == null || strength.m_19564_() != base + PLAYER_AMBER_STRENGTH_BONUS) {
                entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, base + PLAYER_AMBER_STRENGTH_BONUS, false, false), null);
            }
        } else {
            AttributeInstance hpAttr = entity.m_21051_(Attributes.f_22276_);
            // Checking for the UUID first keeps the +200 max-health modifier to a single copy
            // across ticks.
            if (hpAttr != null && hpAttr.m_22111_(AMBER_HP_MOD) == null) {
                hpAttr.m_22118_(new AttributeModifier(AMBER_HP_MOD, "rjjk_amber_max_health", 200.0d, AttributeModifier.Operation.ADDITION));
            }
            // The stored flag limits the 200-point heal to once per amber period. removeBonuses
            // resets the flag, so losing and then regaining the effect heals the NPC again.
            if (!entity.getPersistentData().m_128471_(HP_APPLIED_KEY)) {
                entity.m_5634_((float) 200);
                entity.getPersistentData().m_128379_(HP_APPLIED_KEY, true);
            }
        }
    }

    private static void removeBonuses(LivingEntity entity) {
        // NPC: remove health modifier
        AttributeInstance hpAttr = entity.m_21051_(Attributes.f_22276_);
        if (hpAttr != null && hpAttr.m_22111_(AMBER_HP_MOD) != null) {
            hpAttr.m_22120_(AMBER_HP_MOD);
        }
        // The flag is cleared on every tick without amber, players included, so the next amber
        // application on an NPC triggers a fresh heal.
        entity.getPersistentData().m_128379_(HP_APPLIED_KEY, false);
        MobEffectInstance haste = entity.m_21124_(MobEffects.f_19598_);
        // Haste is removed only when it matches the amplifier 0, infinite signature that
        // applyBonuses sets, so a timed Haste from another source survives.
        if (haste != null && haste.m_19564_() == 0 && haste.m_19557_() == -1) {
            entity.m_21195_(MobEffects.f_19598_);
        }
        if (entity.getPersistentData().m_128441_(STRENGTH_BASE_KEY)) {
            int base = entity.getPersistentData().m_128451_(STRENGTH_BASE_KEY);
            MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
            // Only Strength matching this handler's infinite Amber signature is removed; other
            // Strength is left alone.
            if (strength != null && strength.m_19557_() == -1 && strength.m_19564_() == base + PLAYER_AMBER_STRENGTH_BONUS) {
                entity.m_21195_(MobEffects.f_19600_);
            }
            // Dropping the stored base makes the next amber application read the player's Strength
            // again at that moment.
            entity.getPersistentData().m_128473_(STRENGTH_BASE_KEY);
        }
    }

    // Returns 0 when no Strength is active, which is the same amplifier value as Strength I.
    private static int getStrengthAmplifier(LivingEntity entity) {
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        return strength != null ? strength.m_19564_() : 0;
    }
}
