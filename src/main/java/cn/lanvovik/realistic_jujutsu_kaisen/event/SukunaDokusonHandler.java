package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaDokusonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.DiffusionWaveParticles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucrafts.entity.EntityDismantleEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaDokusonHandler {

    private static final int ZONE_AMP = 2;

    // ===== Dokuson (毒尊) battlefield spread tunables =====
    private static final String KEY_SPREAD_START = "rjjk_sukuna_dokuson_spread_start";
    private static final String KEY_SPREAD_NEXT = "rjjk_sukuna_dokuson_spread_next";
    private static final int SPREAD_INITIAL_DELAY = 100;  // first wave 5s after the first tick
    private static final int SPREAD_COOLDOWN = 400;  // 20s between waves
    private static final int SPREAD_EXPAND_TICKS = 40;   // rapid burst duration
    private static final double SPREAD_MAX_RADIUS = 50.0;
    private static final int SPREAD_MELTDOWN_TICKS = 300;  // 15s Unstable
    private static final float SPREAD_HP_RATIO = 0.20f; // 20% max HP per hit
    private static final float SPREAD_EXECUTE_RATIO = 0.15f; // instant kill below 15%

    // caster UUID -> UUIDs already hit this burst (one hit each)
    private static final Map<UUID, Set<UUID>> SPREAD_HIT = new HashMap<>();
    // victim UUIDs currently taking Dokuson spread damage; the other damage
    // handlers use this to recognise and protect that hit.
    private static final Set<UUID> SPREAD_DAMAGE_IN_FLIGHT = new HashSet<>();
    private static final String SPREAD_ORIG_DMG_KEY = "rjjk_sukuna_dokuson_spread_orig_dmg";

    // Original incoming damage from an Evil of This World skill source, stashed in
    // LivingHurt and re-applied at LivingDamage HIGHEST priority.
    private static final String EVIL_ORIG_DMG_KEY = "rjjk_evil_skill_orig_dmg";

    private SukunaDokusonHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity() instanceof SukunaDokusonEntity sukuna) {
            maintainDokuson(sukuna);
            return;
        }
    }

    private static void maintainDokuson(SukunaDokusonEntity sukuna) {
        CompoundTag tag = sukuna.getPersistentData();
        long now = sukuna.m_9236_().m_46467_();

        // Keep ZONE at least at ZONE_AMP.
        forceAtLeast(sukuna, JujutsucraftModMobEffects.ZONE.get(), ZONE_AMP);
        // Keep Mahoraga's Wheel equipped, and never drop it.
        if (sukuna.m_6844_(EquipmentSlot.HEAD).m_41720_() != JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()) {
            sukuna.equipWheelHelmet();
        } else {
            sukuna.m_21409_(EquipmentSlot.HEAD, 0.0F);
        }

        // Keep "Evil of This World" infinite at amplifier 0.
        ensureInfinite(sukuna, ModMobEffects.EVIL_OF_THIS_WORLD.get(), 0);

        // ---- Periodic Cleave Dokuson spread ----
        if (tag.m_128454_(KEY_SPREAD_NEXT) == 0L) {
            tag.m_128356_(KEY_SPREAD_NEXT, now + SPREAD_INITIAL_DELAY);
        }

        boolean meltdown = sukuna.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || sukuna.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        // With no KEY_SPREAD_START stored, the start reads as 0, so expanding is false and the
        // burst-ended branch is skipped.
        long activeUntil = tag.m_128454_(KEY_SPREAD_START) + SPREAD_EXPAND_TICKS;
        boolean expanding = tag.m_128454_(KEY_SPREAD_START) > 0L && now < activeUntil;

        if (expanding) {
            tickSpread(sukuna, tag, now, activeUntil);
        } else if (!meltdown && now >= tag.m_128454_(KEY_SPREAD_NEXT) && hasTarget(sukuna)) {
            beginSpread(sukuna, tag, now);
        } else if (tag.m_128454_(KEY_SPREAD_START) > 0L && now >= activeUntil) {
            // Burst ended: schedule the next wave.
            tag.m_128356_(KEY_SPREAD_NEXT, now + SPREAD_COOLDOWN);
            tag.m_128473_(KEY_SPREAD_START);
            SPREAD_HIT.remove(sukuna.m_20148_());
        }
    }

    private static boolean hasTarget(SukunaDokusonEntity sukuna) {
        return sukuna.m_5448_() != null && sukuna.m_5448_().m_6084_();
    }

    private static void beginSpread(SukunaDokusonEntity sukuna, CompoundTag tag, long now) {
        tag.m_128356_(KEY_SPREAD_START, now);
        SPREAD_HIT.put(sukuna.m_20148_(), new HashSet<>());
        // Starting a wave leaves Sukuna Unstable for a while.
        sukuna.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), SPREAD_MELTDOWN_TICKS, 0, false, true), null);
    }

    private static void tickSpread(SukunaDokusonEntity sukuna, CompoundTag tag, long now, long activeUntil) {
        if (!(sukuna.m_9236_() instanceof ServerLevel level)) return;

        // The ring starts at the caster and grows to SPREAD_MAX_RADIUS over the
        // expand window; every living target inside it is hit once per burst.
        double progress = (double) (now - tag.m_128454_(KEY_SPREAD_START)) / SPREAD_EXPAND_TICKS;
        double radius = 1.0 + Math.min(1.0, Math.max(0.0, progress)) * (SPREAD_MAX_RADIUS - 1.0);

        drawShockwave(level, sukuna, radius);

        Set<UUID> hit = SPREAD_HIT.computeIfAbsent(sukuna.m_20148_(), k -> new HashSet<>());
        // The box is padded 2 blocks past the radius so the coarse query never misses an entity.
        // The exact spherical distance check below does the real filtering.
        AABB box = sukuna.m_20191_().m_82400_(radius + 2.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                t -> t != sukuna && t.m_6084_() && !(t instanceof Player p && p.m_7500_()))) {
            if (hit.contains(target.m_20148_())) continue;
            // This compares squared distances, so the square root is never taken. Targets outside
            // the ring on this tick can still be hit later in the burst.
            if (sukuna.m_20280_(target) > radius * radius) continue;
            // The target is marked before damage is applied, so a re-entrant tick cannot hit the
            // same entity twice in one burst.
            hit.add(target.m_20148_());
            applySpreadHit(level, sukuna, target);
        }
    }

    /** Red shockwave: an expanding diffusion wave plus a ring of curse-power particles. */
    private static void drawShockwave(ServerLevel level, LivingEntity center, double radius) {
        DiffusionWaveParticles.circularWave(level, center, radius,
                JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get(), 3);

        double cx = center.m_20185_();
        double cy = center.m_20186_() + 0.15;
        double cz = center.m_20189_();
        // The ring uses about 3 points per block of radius, clamped to 16 to 96. For example,
        // radius 10 gives 30 points, and radius 50 gives 96.
        int points = Math.max(16, Math.min((int) (radius * 3), 96));
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double px = cx + Math.cos(angle) * radius;
            double pz = cz + Math.sin(angle) * radius;
            // One curse-power dot per ring point, with no random spread.
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get(),
                    px, cy, pz, 1, 0, 0, 0, 0);
            // Sparse PARTICLE_RED accents on every fourth point.
            if (i % 4 == 0) {
                level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_RED.get(),
                        px, cy, pz, 1, 0, 0.05, 0, 0);
            }
        }
    }

    /** Slash + % max-HP damage, with an instant-kill execute filter for low-HP targets. */
    private static void applySpreadHit(ServerLevel level, SukunaDokusonEntity sukuna, LivingEntity target) {
        // A 12-point ring of slash particles around the target, plus large
        // slashes at its center.
        double tx = target.m_20185_();
        double ty = target.m_20186_() + target.m_20206_() * 0.5;
        double tz = target.m_20189_();
        for (int i = 0; i < 12; i++) {
            double angle = 2 * Math.PI * i / 12.0;
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SLASH.get(),
                    tx + Math.cos(angle) * 1.2, ty, tz + Math.sin(angle) * 1.2, 1, 0, 0, 0, 0);
        }
        level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SLASH_LARGE.get(),
                tx, ty, tz, 3, 0.3, 0.3, 0.3, 0);

        // Damage is 20% of max HP whatever the target's armour. For example, a target with 40 max
        // HP takes 8 per wave.
        float damage = target.m_21233_() * SPREAD_HP_RATIO;
        // Reset invulnerability frames so every wave lands.
        target.f_19802_ = 0;
        float before = target.m_21223_();
        // Stash the intended amount; onSpreadDamageHighest restores it.
        target.getPersistentData().m_128350_(SPREAD_ORIG_DMG_KEY, damage);
        SPREAD_DAMAGE_IN_FLIGHT.add(target.m_20148_());
        try {
            target.m_6469_(sukuna.m_269291_().m_269333_(sukuna), damage);
        } finally {
            SPREAD_DAMAGE_IN_FLIGHT.remove(target.m_20148_());
            target.getPersistentData().m_128473_(SPREAD_ORIG_DMG_KEY);
        }
        // If the hit was absorbed entirely, take the health off directly (never below 1).
        if (target.m_6084_() && target.m_21223_() >= before - 0.001f) {
            target.m_21153_(Math.max(1.0f, before - damage));
        }
        // Instant kill on low HP.
        if (target.m_6084_() && target.m_21233_() > 0
                && target.m_21223_() < target.m_21233_() * SPREAD_EXECUTE_RATIO) {
            target.m_21153_(0.0F);
            target.m_6667_(sukuna.m_269291_().m_287172_());
        }
    }

    // ===== Evil of This World interactions =====

    /**
     * Evil of This World skill hits strip the target's resistance and Infinity
     * effects and stash the original damage; skill ids 0-2 of an Evil of This
     * World attacker deal 1.5x damage.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        // Dokuson spread damage is left untouched here.
        if (SPREAD_DAMAGE_IN_FLIGHT.contains(event.getEntity().m_20148_())) return;

        // The direct entity, such as a projectile, is preferred over the causing entity.
        // onEvilDamageHighest must resolve it the same way, or the stash is cleared without being
        // re-applied.
        Entity evilDirect = (event.getSource().m_7640_() != null) ? event.getSource().m_7640_() : event.getSource().m_7639_();
        if (evilDirect != null && isEvilSkillSource(evilDirect)) {
            LivingEntity evilTarget = event.getEntity();
            evilTarget.m_21195_(MobEffects.f_19606_);
            evilTarget.m_21195_(MobEffects.f_19607_);
            evilTarget.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            // Only positive amounts are stashed, because onEvilDamageHighest reads 0 (absent) as
            // nothing to restore.
            if (event.getAmount() > 0) {
                evilTarget.getPersistentData().m_128350_(EVIL_ORIG_DMG_KEY, event.getAmount());
            }
        }

        LivingEntity attacker = resolveAttacker(event.getSource());
        if (attacker == null || attacker == event.getEntity()) {
            return;
        }

        // Evil of This World: 1.5x damage for skill ids 0-2
        if (attacker.m_21023_(ModMobEffects.EVIL_OF_THIS_WORLD.get())) {
            // The skill value is rounded and taken mod 100, so any 100-offset, such as 101,
            // selects the same id. floorMod keeps negatives in 0 to 99.
            long select = Math.floorMod(Math.round(attacker.getPersistentData().m_128459_("skill")), 100L);
            if (select >= 0 && select <= 2) {
                event.setAmount(event.getAmount() * 1.5F);
            }
        }
    }

    /**
     * True when {@code direct}, or an owner reached from it through projectile
     * owners and OWNER_UUID links (at most 6 steps), has Evil of This World.
     */
    public static boolean isEvilOfThisWorldSource(Entity direct) {
        Entity cur = direct;
        // The walk is capped at 6 steps, so cyclic owner chains end. Reaching the cap counts as
        // not a source.
        for (int i = 0; i < 6 && cur != null; i++) {
            if (cur instanceof LivingEntity living
                    && living.m_21023_(ModMobEffects.EVIL_OF_THIS_WORLD.get())) {
                return true;
            }
            if (cur instanceof Projectile proj
                    && proj.m_19749_() instanceof LivingEntity owner && owner != cur) {
                cur = owner;
                continue;
            }
            String uuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid.isEmpty()) return false;
            Entity owner = null;
            try {
                owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), uuid);
            } catch (Throwable ignored) {
                return false;
            }
            if (owner == null || owner == cur) return false;
            cur = owner;
        }
        return false;
    }

    /**
     * True when {@code direct} is an Evil of This World source that is either a
     * {@link EntityDismantleEntity} or carries a skill id above 2.
     */
    public static boolean isEvilSkillSource(Entity direct) {
        if (!isEvilOfThisWorldSource(direct)) {
            return false;
        }
        // Dismantle entities count as skill sources whatever their skill id. Other entities need
        // an id of 3 or above, which is the reverse of the 0 to 2 range boosted in onLivingHurt.
        if (direct instanceof EntityDismantleEntity) {
            return true;
        }
        long select = Math.floorMod(Math.round(direct.getPersistentData().m_128459_("skill")), 100L);
        return select > 2;
    }

    // Un-cancel the Dokuson spread hit at LOWEST priority so it always lands.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpreadAttackLowest(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!SPREAD_DAMAGE_IN_FLIGHT.contains(event.getEntity().m_20148_())) return;
        Entity attacker = event.getSource().m_7639_();
        if (attacker == null) attacker = event.getSource().m_7640_();
        if (attacker instanceof SukunaDokusonEntity
                || resolveAttacker(event.getSource()) instanceof SukunaDokusonEntity) {
            // Running at LOWEST overrides any earlier handler that cancelled the event, but only
            // while the victim is flagged and the hit resolves to a Dokuson Sukuna.
            event.setCanceled(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpreadHurtLowest(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!SPREAD_DAMAGE_IN_FLIGHT.contains(event.getEntity().m_20148_())) return;
        if (resolveAttacker(event.getSource()) instanceof SukunaDokusonEntity) {
            event.setCanceled(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSpreadDamageHighest(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!SPREAD_DAMAGE_IN_FLIGHT.contains(victim.m_20148_())) return;
        // A missing key reads as 0, and then the amount is left unchanged.
        float orig = victim.getPersistentData().m_128457_(SPREAD_ORIG_DMG_KEY);
        if (orig > 0) {
            event.setAmount(orig);
        }
    }

    /**
     * Restores the original damage stashed by {@link #onLivingHurt} for an
     * Evil of This World skill hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEvilDamageHighest(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        float orig = victim.getPersistentData().m_128457_(EVIL_ORIG_DMG_KEY);
        if (orig <= 0) return;
        // Always clear so a later hit does not inherit a stale snapshot.
        victim.getPersistentData().m_128473_(EVIL_ORIG_DMG_KEY);
        // Re-apply only for an Evil of This World skill source, resolved the same
        // way as in onLivingHurt.
        Entity direct = (event.getSource().m_7640_() != null) ? event.getSource().m_7640_() : event.getSource().m_7639_();
        if (direct != null && isEvilSkillSource(direct)) {
            event.setAmount(orig);
        }
    }

    /** Resolves the responsible {@link LivingEntity} for any damage source. */
    private static LivingEntity resolveAttacker(DamageSource source) {
        // The direct entity is checked first, so a living direct attacker wins over its owner. A
        // non-living projectile falls through to its causing entity.
        if (source.m_7640_() instanceof LivingEntity living) {
            return living;
        }
        if (source.m_7639_() instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    // ===== Mob effect helpers =====

    private static void forceAtLeast(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        // The effect is only replaced when missing or weaker, so a stronger ZONE is kept. A
        // duration of -1 makes the new effect infinite.
        if (current == null || current.m_19564_() < amplifier) {
            entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
        }
    }

    private static void ensureInfinite(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        // Reapplies whenever the amplifier differs or the duration is not infinite (-1), so a
        // higher level is also forced back down to the given amplifier.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
        }
    }

}
