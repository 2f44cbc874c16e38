package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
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
 * Forge event hook that applies the Mythical Beast: Amber bonuses to Kashimo
 * and players on the server, and removes them once the effect is gone.
 *
 * Registered on Forge's main EVENT_BUS (not the mod bus).
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class MythicalBeastAmberHandler {

    // Fixed UUID so the modifier can be found and removed reliably
    private static final UUID AMBER_HP_MOD = UUID.fromString("9f3c6a1e-2b4d-4f7e-8a1c-5d2e9b0f3c71");
    /**
     * Persistent-data flag that makes the NPC heal happen once per activation rather than on every
     * tick.
     */
    private static final String HP_APPLIED_KEY = "rjjk_amber_hp_applied";
    /**
     * Persistent-data slot holding a player's Strength amplifier from before Amber. It only exists
     * while Amber's changes are in force.
     */
    private static final String STRENGTH_BASE_KEY = "rjjk_amber_strength_base";

    /** Extra max HP for NPC entities (Kashimo etc.), in HP units. 200 HP = 100 hearts. */
    private static final double NPC_MAX_HEALTH_BONUS = 200.0;

    /** Heal applied once when amber becomes active (in HP). 200 HP = 100 hearts. */
    private static final int NPC_HEAL_AMOUNT = 200;

    /**
     * Extra Strength levels the player receives when amber is active.
     */
    private static final int PLAYER_AMBER_STRENGTH_BONUS = 0;

    // ── Main handler ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Returns early so that the rest of the handler only changes state on the server, as the
        // class description states.
        if (event.getEntity().m_9236_().f_46443_) return;
        // only care about KashimoHajimeEntity and Players
        LivingEntity entity = event.getEntity();
        // Every other living entity is skipped, so neither the apply nor the remove path ever
        // touches it.
        if (!(entity instanceof KashimoHajimeEntity) && !(entity instanceof Player)) return;

        // This runs every tick. Both branches are written to be idempotent, so repeated calls only
        // change state when it differs from the target.
        boolean hasAmber = entity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        if (hasAmber) applyBonuses(entity);
        else removeBonuses(entity);
    }

    // ── Apply / remove ────────────────────────────────────────────────────────

    private static void applyBonuses(LivingEntity entity) {
        boolean isPlayer = entity instanceof Player;

        // Haste: infinite duration, amplifier 0
        MobEffectInstance haste = entity.m_21124_(MobEffects.f_19598_);
        // Haste is re-applied only when it is missing or differs from amplifier 0 with infinite
        // (-1) duration. This avoids re-adding the effect every tick.
        if (haste == null || haste.m_19564_() != 0 || haste.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19598_, -1, 0, false, false), null);
        }

        if (isPlayer) {
            // Players: use the vanilla Strength potion effect.
            // Store the player's pre-Amber Strength level so we can restore it on removal.
            if (!entity.getPersistentData().m_128441_(STRENGTH_BASE_KEY)) {
                // The base is captured only on the first Amber tick. Capturing it later would
                // record Amber's own Strength level as the base. A missing or timed Strength is
                // stored as -1 minus its level, so that it is removed when Amber ends.
                MobEffectInstance pre = entity.m_21124_(MobEffects.f_19600_);
                entity.getPersistentData().m_128405_(STRENGTH_BASE_KEY,
                        pre != null && pre.m_19557_() == -1 ? pre.m_19564_() : -1 - getStrengthAmplifier(entity));
            }
            int stored = entity.getPersistentData().m_128451_(STRENGTH_BASE_KEY);
            int base = stored < 0 ? -1 - stored : stored;
            MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
            // Because PLAYER_AMBER_STRENGTH_BONUS is 0, the target level equals the stored base.
            // For example, a base of 1 keeps amplifier 1.
            if (strength == null || strength.m_19564_() != base + PLAYER_AMBER_STRENGTH_BONUS) {
                entity.m_147215_(
                        new MobEffectInstance(MobEffects.f_19600_, -1, base + PLAYER_AMBER_STRENGTH_BONUS, false, false),
                        null);
            }
        } else {
            // NPCs: flat max health bonus plus a one-time heal
            AttributeInstance hpAttr = entity.m_21051_(Attributes.f_22276_);
            // The fixed UUID check prevents adding the same modifier twice, which the attribute
            // instance rejects.
            if (hpAttr != null && hpAttr.m_22111_(AMBER_HP_MOD) == null)
                hpAttr.m_22118_(new AttributeModifier(AMBER_HP_MOD, "rjjk_amber_max_health", NPC_MAX_HEALTH_BONUS, AttributeModifier.Operation.ADDITION));
            // Heals 200 HP once per activation. The flag is reset in removeBonuses, so a later
            // activation heals again.
            if (!entity.getPersistentData().m_128471_(HP_APPLIED_KEY)) {
                entity.m_5634_(NPC_HEAL_AMOUNT);
                entity.getPersistentData().m_128379_(HP_APPLIED_KEY, true);
            }
        }
    }

    /**
     * This is called every tick for every player and Kashimo without Amber, so each step first
     * checks whether there is anything to undo.
     */
    private static void removeBonuses(LivingEntity entity) {
        // NPCs: remove the attribute modifier
        AttributeInstance hpAttr = entity.m_21051_(Attributes.f_22276_);
        // Only the modifier carrying this handler's UUID is removed. Other max-health modifiers
        // stay in place.
        if (hpAttr != null && hpAttr.m_22111_(AMBER_HP_MOD) != null)
            hpAttr.m_22120_(AMBER_HP_MOD);
        // Clearing the flag lets the one-time heal fire again the next time Amber becomes active.
        entity.getPersistentData().m_128379_(HP_APPLIED_KEY, false);

        // Remove our Haste
        MobEffectInstance haste = entity.m_21124_(MobEffects.f_19598_);
        // Only Haste matching the amplifier 0, infinite signature applied above is removed. Haste
        // with any other level or duration is left alone.
        if (haste != null && haste.m_19564_() == 0 && haste.m_19557_() == -1)
            entity.m_21195_(MobEffects.f_19598_);

        // Players: restore the stored Strength level
        if (entity.getPersistentData().m_128441_(STRENGTH_BASE_KEY)) {
            // Strength is put back to the recorded base, then the key is removed. That removal
            // makes this branch run only once per Amber period.
            int base = entity.getPersistentData().m_128451_(STRENGTH_BASE_KEY);
            MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
            if (base < 0)
                entity.m_21195_(MobEffects.f_19600_);
            else if (strength == null || strength.m_19564_() != base)
                entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, base, false, false), null);
            entity.getPersistentData().m_128473_(STRENGTH_BASE_KEY);
        }
    }

    /**
     * Returns 0 when the entity has no Strength effect.
     */
    private static int getStrengthAmplifier(LivingEntity entity) {
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        return strength != null ? strength.m_19564_() : 0;
    }
}
