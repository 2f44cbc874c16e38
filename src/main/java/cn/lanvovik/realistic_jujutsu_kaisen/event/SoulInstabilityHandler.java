/*
 * Converts qualifying damage into a stacking Soul Instability effect and uses it to scale down the
 * target's Strength and Sukuna-effect amplifiers. onLivingDamage adds each hit to a per-target
 * accumulator and turns every tenth of the target's snapshotted max health into one amplifier
 * level, capped at 18. The tick listener lets an expiring effect fall one level and restart, then
 * sets the two effects to a reduced amplifier based on saved values. When the effect is removed,
 * the saved values are written back and the snapshots and accumulator are dropped; death also
 * drops the accumulator.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiGojoWillEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class SoulInstabilityHandler {

    private SoulInstabilityHandler() {}


    /**
     * 300 ticks gives 15 seconds per level before it decays.
     */
    public static final int DURATION_TICKS = 300;

    public static final int MAX_AMPLIFIER = 18;

    private static final double STACK_DAMAGE_DIVISOR = 10.0;

    private static final double REDUCTION_PER_LEVEL = 0.05;

    private static final String BASE_HP_KEY    = "rjjk_si_base_hp";
    private static final String BASE_STR_KEY   = "rjjk_si_base_str";
    private static final String BASE_SUKUNA_KEY = "rjjk_si_base_sukuna";

    /**
     * Holds damage carried between hits, keyed by target UUID; it lives only in memory, unlike the
     * NBT snapshots.
     */
    private static final java.util.Map<java.util.UUID, Double> DAMAGE_ACC =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static final double ITADORI_TECHNIQUE = 21.0;


    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        float amount = event.getAmount();
        if (amount <= 0) return;
        DamageSource src = event.getSource();
        Entity attacker = src.m_7639_();
        // Uses the responsible entity, falling back to the direct one when there is none.
        if (attacker == null) attacker = src.m_7640_();
        if (!qualifies(attacker, target)) {
            // If the attacker itself does not qualify, the first living owner found through
            // OWNER_UUID is tried instead.
            if (!qualifies(resolveOwner(attacker), target)) return;
        }
        double baseHp = baseMaxHealth(target);
        if (baseHp <= 0) return;
        // One stack per tenth of the base max health dealt
        double threshold = baseHp / STACK_DAMAGE_DIVISOR;
        // Example: base 40 HP gives threshold 4; a stored 1.5 plus a hit of 9 makes 10.5, which
        // yields 2 stacks and keeps 2.5.
        if (threshold <= 0) return;
        double acc = DAMAGE_ACC.getOrDefault(target.m_20148_(), 0.0) + amount;
        int stacks = 0;
        // Allows at most 64 stacks per hit; anything left above the threshold stays in the
        // accumulator for later hits.
        while (acc >= threshold && stacks < 64) {
            acc -= threshold;
            stacks++;
        }
        if (stacks > 0) applyStacks(target, stacks);
        DAMAGE_ACC.put(target.m_20148_(), acc);
    }

    /**
     * YujiDabura qualifies against anyone, and the four Itadori-type entities only against targets
     * with the Sukuna effect. A player needs active technique 21 and the expansion enabled. With
     * TRUE_SUBLIGHT held they qualify against anyone; otherwise only against Sukuna-affected
     * targets.
     */
    private static boolean qualifies(Entity attacker, LivingEntity target) {
        if (attacker == null) return false;
        if (attacker instanceof YujiDaburaEntity) return true;
        if (attacker instanceof YujiGojoWillEntity)         return target.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (attacker instanceof ItadoriYujiEntity)         return target.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (attacker instanceof ItadoriYujiModuloEntity)    return target.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (attacker instanceof ItadoriYujiShinjukuEntity)  return target.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (attacker instanceof ServerPlayer sp) {
            if (effectiveTechnique(sp) != ITADORI_TECHNIQUE)        return false;
            if (!TechniqueExpansionHandler.isEnabled(sp)) return false;
            if (SkillUnlockHandler.hasAdvancement(sp, SkillUnlockHandler.TRUE_SUBLIGHT))
                return true;
            return target.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        }
        return false;
    }

    // Follows the OWNER_UUID chain (at most 8 hops) to the first living owner
    private static Entity resolveOwner(Entity source) {
        Entity e = source;
        for (int i = 0; e != null && i < 8; i++) {
            CompoundTag nbt = e.getPersistentData();
            String uuid = nbt.m_128461_("OWNER_UUID");
            // A source with no owner id ends the search, so an attacker without one yields null
            // rather than itself.
            if (uuid.isEmpty() || !(e.m_9236_() instanceof ServerLevel sl)) return null;
            Entity owner;
            try {
                owner = sl.m_8791_(UUID.fromString(uuid));
            } catch (IllegalArgumentException bad) {
                return null;
            }
            // An unloaded owner, or one pointing at itself, ends the search; a non-living owner is
            // followed further.
            if (owner == null || owner == e) return null;
            if (owner instanceof LivingEntity) return owner;
            e = owner;
        }
        return null;
    }

    private static double effectiveTechnique(ServerPlayer player) {
        // -999 stays when the capability is absent, so such a player never matches technique 21.
        double[] tech = { -999.0 };
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(v -> {
                    tech[0] = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
                });
        return tech[0];
    }

    /**
     * Max health is read once and stored, so later changes to max health do not move the stacking
     * threshold until the effect ends and the key is removed.
     */
    private static double baseMaxHealth(LivingEntity target) {
        CompoundTag nbt = target.getPersistentData();
        double base = nbt.m_128459_(BASE_HP_KEY);
        if (base <= 0) {
            base = target.m_21233_();
            nbt.m_128347_(BASE_HP_KEY, base);
        }
        return base;
    }

    private static void applyStacks(LivingEntity target, int n) {
        MobEffectInstance current = target.m_21124_(ModMobEffects.SOUL_INSTABILITY.get());
        // With no effect present, amp starts at -1, so n stacks give level n. For example, amp 3
        // plus 2 gives 5, and amp 17 plus 5 stops at 18.
        int amp = current == null ? -1 : current.m_19564_();
        int newAmp = Math.min(amp + n, MAX_AMPLIFIER);
        // Saves the base Strength and Sukuna amplifiers before any reduction so they can be
        // restored later.
        snapshotBaseAmp(target, MobEffects.f_19600_,                       BASE_STR_KEY);
        snapshotBaseAmp(target, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), BASE_SUKUNA_KEY);
        target.m_147215_(new MobEffectInstance(
                ModMobEffects.SOUL_INSTABILITY.get(),
                DURATION_TICKS,
                newAmp,
                false,
                true), null);
    }

    /**
     * Saves only the first time; if the effect is absent now, nothing is stored and applyReduction
     * saves it later.
     */
    private static void snapshotBaseAmp(LivingEntity target, MobEffect effect, String key) {
        CompoundTag nbt = target.getPersistentData();
        if (nbt.m_128441_(key)) return;
        MobEffectInstance inst = target.m_21124_(effect);
        if (inst != null) nbt.m_128347_(key, inst.m_19564_());
    }


    /**
     * Registered at lowest priority, so it runs after this event's listeners at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        MobEffectInstance si = entity.m_21124_(ModMobEffects.SOUL_INSTABILITY.get());
        if (si == null) return;

        // On expiry the effect drops one level and restarts instead of vanishing
        if (si.m_19557_() <= 1) {
            int amp = si.m_19564_();
            // At level 1 the effect is removed, which fires the Remove event and restores the
            // saved amplifiers.
            if (amp <= 0) {
                entity.m_21195_(ModMobEffects.SOUL_INSTABILITY.get());
                return;
            }
            entity.m_147215_(new MobEffectInstance(
                    ModMobEffects.SOUL_INSTABILITY.get(),
                    DURATION_TICKS,
                    amp - 1,
                    false,
                    true), null);
            // Re-read so the factor below uses the instance now on the entity.
            si = entity.m_21124_(ModMobEffects.SOUL_INSTABILITY.get());
            if (si == null) return;
        }

        // Level is amp plus 1, so amp 4 gives 1 - 0.05*5 = 0.75; the floor of 0.05 keeps at least
        // a twentieth.
        double factor = 1.0 - REDUCTION_PER_LEVEL * (double) (si.m_19564_() + 1);
        if (factor < 0.05) factor = 0.05;

        applyReduction(entity, MobEffects.f_19600_,                       BASE_STR_KEY,   factor);
        applyReduction(entity, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), BASE_SUKUNA_KEY, factor);
    }

    private static void applyReduction(LivingEntity entity, MobEffect effect, String baseKey, double factor) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current == null) return;
        CompoundTag nbt = entity.getPersistentData();
        // If no snapshot exists yet, the current amplifier becomes the base.
        if (!nbt.m_128441_(baseKey)) nbt.m_128347_(baseKey, current.m_19564_());
        int baseLevel  = (int) nbt.m_128459_(baseKey) + 1;
        // Example: base amp 9 is level 10; factor 0.75 gives floor 7.5 = 7, which is amp 6. The
        // result never drops below level 1.
        int targetLevel = (int) Math.floor(baseLevel * factor);
        if (targetLevel < 1) targetLevel = 1;
        int targetAmp = targetLevel - 1;
        // Skips re-adding when the effect is already at the target, so it is not re-added every
        // tick.
        if (current.m_19564_() == targetAmp) return;
        // Keeps the remaining duration and the ambient and visibility flags, changing only the
        // amplifier.
        entity.m_147215_(new MobEffectInstance(
                effect,
                current.m_19557_(),
                targetAmp,
                current.m_19571_(),
                current.m_19572_()), null);
    }


    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only the accumulator is cleared; the NBT snapshots stay with the entity.
        DAMAGE_ACC.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        // Only removal of this effect triggers restoration.
        if (event.getEffect() != ModMobEffects.SOUL_INSTABILITY.get()) return;
        restoreAndCleanup(event.getEntity());
    }

    private static void restoreAndCleanup(LivingEntity entity) {
        CompoundTag nbt = entity.getPersistentData();
        restoreAmp(entity, MobEffects.f_19600_,                       BASE_STR_KEY,   nbt);
        restoreAmp(entity, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), BASE_SUKUNA_KEY, nbt);
        // Dropping the base HP snapshot makes the next episode read max health again.
        nbt.m_128473_(BASE_HP_KEY);
        DAMAGE_ACC.remove(entity.m_20148_());
    }

    private static void restoreAmp(LivingEntity entity, MobEffect effect, String baseKey, CompoundTag nbt) {
        if (!nbt.m_128441_(baseKey)) return;
        MobEffectInstance current = entity.m_21124_(effect);
        if (current != null) {
            entity.m_147215_(new MobEffectInstance(
                    effect,
                    current.m_19557_(),
                    (int) nbt.m_128459_(baseKey),
                    current.m_19571_(),
                    current.m_19572_()), null);
        }
        // The key is removed even when the effect is gone, so the next episode snapshots fresh
        // values.
        nbt.m_128473_(baseKey);
    }
}
