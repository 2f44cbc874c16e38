package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.BossStoneSpec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the stat package of the boss stones and adds extra mechanics for five of them.
 *
 * <p>Stone state is kept in player.getPersistentData():
 *   rjjk_boss_stone -> that player's boss stone key
 *   rjjk_stone_tech -> corresponding technique id
 *   rjjk_stone_hp / rjjk_stone_armor -> corresponding attributes
 *   rjjk_stone_str -> strength amplifier
 *   rjjk_stone_dmg -> outgoing damage multiplier
 *   rjjk_stone_super_meteor -> true means super cursed meteor can be cast
 *
 * <p>While a stone is active, curse energy is held at a maximum of at least 30000.
 *
 * <p>A stone takes effect only when the player's active technique (first or
 * second) equals the stone technique. Ineligible stones are stripped and the
 * player's original attributes restored.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BossStoneHandler {

    public static final String ACTIVE_KEY   = "rjjk_boss_stone";
    private static final String TECH_KEY    = "rjjk_stone_tech";
    private static final String HP_KEY      = "rjjk_stone_hp";
    private static final String ARMOR_KEY   = "rjjk_stone_armor";
    private static final String STR_KEY     = "rjjk_stone_str";
    private static final String DMG_KEY     = "rjjk_stone_dmg";
    private static final String SUPER_METEOR_KEY = "rjjk_stone_super_meteor";
    private static final String STR_UNCHANGED_KEY = "rjjk_stone_str_unchanged";
    private static final String ORIG_HP_KEY    = "rjjk_stone_orig_hp";
    private static final String ORIG_ARMOR_KEY = "rjjk_stone_orig_armor";

    /** Minimum max curse energy while a stone is active. */
    private static final double CURSE_ENERGY_FLOOR = 30000.0D;

    /** All marker keys, copied to a respawned clone. */
    private static final String[] CLONE_KEYS = {
            ACTIVE_KEY, TECH_KEY, HP_KEY, ARMOR_KEY, STR_KEY, DMG_KEY, SUPER_METEOR_KEY,
            ORIG_HP_KEY, ORIG_ARMOR_KEY, STR_UNCHANGED_KEY
    };

    private static final float LAVA_DMG_BONUS = 1.3F;
    private static final float LAVA_DMG_REDUCTION = 0.8F;
    private static final int   LAVA_BURN_INTERVAL = 2;
    private static final double LAVA_BURN_RADIUS = 10;
    private static final float LAVA_BURN_DAMAGE = 100F;

    private static final float TREE_DMG_BONUS = 1.2F;
    private static final float TREE_DMG_REDUCTION = 0.7F;
    /** Water Stone: attacker +25% / received x0.75. */
    private static final float WATER_DMG_BONUS = 1.25F;
    private static final float WATER_DMG_REDUCTION = 0.75F;
    /** Voodoo Stone: attacker +25% / received x0.75. */
    private static final float VOODOO_DMG_BONUS = 1.25F;
    private static final float VOODOO_DMG_REDUCTION = 0.75F;
    /** Wind Stone: attacker +40% / received x0.7. */
    private static final float WIND_DMG_BONUS = 1.4F;
    private static final float WIND_DMG_REDUCTION = 0.7F;
    private static final int  POISON_INTERVAL = 100;
    private static final double POISON_RADIUS = 15;
    private static final int  DISEASE_DURATION = 400;

    /** group_1 = allies; skipped by aura damage. */
    private static final TagKey<EntityType<?>> FRIENDLY_GROUP_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:group_1"));

    private BossStoneHandler() {}

    // ===== Stone application =====

    public static void applyStone(Player player, BossStoneSpec spec) {
        // Stone state lives only on the server side; client copies of the player never write these
        // keys.
        if (player.m_9236_().f_46443_) return;

        // Save the player's original attribute values so that they can be restored when the stone is removed.
        net.minecraft.world.entity.ai.attributes.AttributeInstance ahp = player.m_21051_(Attributes.f_22276_);
        net.minecraft.world.entity.ai.attributes.AttributeInstance aar = player.m_21051_(Attributes.f_22284_);
        // The originals are captured only when none are saved yet, so applying a second stone over
        // an active one keeps the player's true base values as the "original".
        if (ahp != null && !player.getPersistentData().m_128441_(ORIG_HP_KEY)) player.getPersistentData().m_128347_(ORIG_HP_KEY, ahp.m_22115_());
        if (aar != null && !player.getPersistentData().m_128441_(ORIG_ARMOR_KEY)) player.getPersistentData().m_128347_(ORIG_ARMOR_KEY, aar.m_22115_());

        player.getPersistentData().m_128359_(ACTIVE_KEY, spec.key);
        player.getPersistentData().m_128347_(TECH_KEY, spec.techniqueId);
        player.getPersistentData().m_128347_(HP_KEY, spec.hp);
        player.getPersistentData().m_128347_(ARMOR_KEY, spec.armor);
        player.getPersistentData().m_128347_(STR_KEY, spec.strengthAmp);
        player.getPersistentData().m_128347_(DMG_KEY, spec.damageBonus);
        player.getPersistentData().m_128379_(SUPER_METEOR_KEY, spec.superMeteor);
        player.getPersistentData().m_128379_(STR_UNCHANGED_KEY, spec.strengthUnchanged);

        // Celestial Body grants gravity immunity.
        if ("celestial_body".equals(spec.key)) HeavenlyTsukumoHandler.grantGravityImmunity(player);

        // Clearing the binding override here lets the strength buff in applyStats apply again
        // right away for the new stone.
        player.getPersistentData().m_128473_("rjjk_binding_override");

        // Stats are pushed immediately rather than waiting for the next tick, so attributes and
        // curse energy change on the same tick the stone is taken.
        applyStats(player);
        ResourceLocation achievement = achievementForStone(spec.key);
        if (achievement != null) SkillUnlockHandler.grant(player, achievement);
    }

    /**
     * Maps a stone key to its achievement; stones without an achievement return null and grant
     * nothing.
     */
    private static ResourceLocation achievementForStone(String key) {
        return switch (key) {
            case "celestial_body" -> SkillUnlockHandler.CELESTIAL_BODY;
            case "uro_kong" -> SkillUnlockHandler.MY_OWN_MASTER;
            case "thunder_storm" -> SkillUnlockHandler.IMMORTAL_THUNDER;
            case "winter_arrival" -> SkillUnlockHandler.WINTER_ARRIVAL;
            case "water_abyss" -> SkillUnlockHandler.OCEAN_MIGHT;
            case "cursed_speech" -> SkillUnlockHandler.CURSED_SPEECH_USER;
            case "shadow" -> SkillUnlockHandler.ABOVE_TEN_SHADOWS;
            case "fire_lava" -> SkillUnlockHandler.MOLTEN_SPIRIT;
            case "tree_spirit" -> SkillUnlockHandler.NATURAL_ECHO;
            case "wind_ride" -> SkillUnlockHandler.FREE_WIND;
            default -> null;
        };
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only server-side players are handled; other living entities never hold stone keys.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128441_(ACTIVE_KEY)) return;

        // Eligibility is rechecked every tick, so switching to a technique that does not match
        // removes the stone for good, not just for a while.
        if (!isEligible(player)) {
            // Not the actively used technique -> stone inactive, restore original attributes.
            removeStone(player);
            return;
        }

        // Reapplied every tick because other code may overwrite attributes, strength, or curse
        // energy between ticks.
        applyStats(player);

        String key = player.getPersistentData().m_128461_(ACTIVE_KEY);
        if (key.equals("fire_lava")) {
            tickLavaAura(player);
        } else if (key.equals("voodoo")) {
            tickVoodooAura(player);
        } else if (key.equals("shadow")) {
            // Shadow Stone: keep the Ten Shadows / Toji state applied to the owner.
            TenShadowsTojiHandler.applyToOwner(player);
        }
    }

    /** Copies boss-stone state to the respawned player. */
    @SubscribeEvent
    public static void onPlayerClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        // Forge already keeps persistent data on a dimension change; only a death respawn needs
        // the keys copied.
        if (!event.isWasDeath()) return;
        net.minecraft.world.entity.player.Player newPlayer = event.getEntity();
        net.minecraft.world.entity.player.Player old = event.getOriginal();
        net.minecraft.nbt.CompoundTag src = old.getPersistentData();
        net.minecraft.nbt.CompoundTag dst = newPlayer.getPersistentData();
        for (String key : CLONE_KEYS) {
            // The tag is copied as is, so the clone ends up with the same key types the original
            // had.
            if (src.m_128441_(key)) dst.m_128365_(key, src.m_128423_(key));
        }
    }

    /**
     * Technique ids are stored as doubles and compared exactly; the second technique is used only
     * while SecondTechnique is set.
     */
    private static boolean isEligible(Player player) {
        double tech = player.getPersistentData().m_128459_(TECH_KEY);
        // A one-element array lets the capability lambda report its result; if there is no
        // capability the stone counts as ineligible.
        boolean[] match = {false};
        player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(v -> {
                    double active = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
                    if (active == tech) match[0] = true;
                });
        return match[0];
    }

    private static void removeStone(Player player) {
        // Read the strength flag first, then clear the cached stone data.
        var data = player.getPersistentData();
        // This must be read before the flag is removed below, or strength would always be
        // stripped.
        boolean strengthUnchanged = data.m_128471_(STR_UNCHANGED_KEY);
        data.m_128473_(ACTIVE_KEY);
        data.m_128473_(TECH_KEY);
        data.m_128473_(HP_KEY);
        data.m_128473_(ARMOR_KEY);
        data.m_128473_(STR_KEY);
        data.m_128473_(DMG_KEY);
        data.m_128473_(SUPER_METEOR_KEY);
        data.m_128473_(STR_UNCHANGED_KEY);
        // Strength is removed only if the stone granted it; a stone that left strength unchanged
        // keeps any strength from elsewhere.
        if (!strengthUnchanged) player.m_21195_(MobEffects.f_19600_);
        // Revoke the Celestial Body gravity immunity.
        HeavenlyTsukumoHandler.revokeGravityImmunity(player);
        // Remove the stones' mechanic marker effects.
        removeMechanicBuffs(player);
        // Restore the player's original attributes saved on stone acquisition.
        net.minecraft.world.entity.ai.attributes.AttributeInstance ahp = player.m_21051_(Attributes.f_22276_);
        net.minecraft.world.entity.ai.attributes.AttributeInstance aar = player.m_21051_(Attributes.f_22284_);
        // A missing key reads as 0.0, so a health of 0 means nothing was saved and is skipped;
        // armor 0 is a real value and is restored.
        double origHp = data.m_128459_(ORIG_HP_KEY), origArmor = data.m_128459_(ORIG_ARMOR_KEY);
        if (ahp != null && origHp > 0) ahp.m_22100_(origHp);
        if (aar != null && origArmor >= 0) aar.m_22100_(origArmor);
        data.m_128473_(ORIG_HP_KEY);
        data.m_128473_(ORIG_ARMOR_KEY);
        // Health is clamped after max health drops, e.g. 80 health under a restored max of 20
        // becomes 20.
        if (player.m_21233_() > 0 && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        // Reset curse energy to its natural value.
        RewardManager.resetCurseEnergyToNatural(player);
    }

    /**
     * Sets strength, armor, max health, the marker effect, and curse energy from the stored stone
     * values.
     */
    private static void applyStats(Player player) {
        var data = player.getPersistentData();
        // The amplifier is stored as a double and cut to an int here.
        int strAmp = (int) data.m_128459_(STR_KEY);
        double hp = data.m_128459_(HP_KEY);
        double armor = data.m_128459_(ARMOR_KEY);

        // The strength buff is skipped under a binding override or when the stone leaves strength unchanged.
        if (!data.m_128471_("rjjk_binding_override")
                && !data.m_128471_(STR_UNCHANGED_KEY)) ensureEffect(player, strAmp);

        var armorAttr = player.m_21051_(Attributes.f_22284_);
        // Attributes are written only when they differ, so a steady state does not cause attribute
        // updates every tick.
        if (armorAttr != null && armorAttr.m_22115_() != armor) armorAttr.m_22100_(armor);
        var hpAttr = player.m_21051_(Attributes.f_22276_);
        if (hpAttr != null && hpAttr.m_22115_() != hp) hpAttr.m_22100_(hp);
        if (player.m_21233_() > 0 && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }

        // Re-add the stone's mechanic marker effect if it is missing.
        String key = data.m_128461_(ACTIVE_KEY);
        net.minecraft.world.effect.MobEffectInstance marker = mechanicBuff(key);
        // Presence is checked by effect type only; the infinite marker is not reapplied while any
        // instance of it is present.
        if (marker != null && !player.m_21023_(marker.m_19544_())) {
            player.m_147215_(marker, null);
        }

        player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    // Max curse energy is raised to 30000 but never lowered, so a higher natural
                    // maximum is kept.
                    if (vars.PlayerCursePowerMAX < CURSE_ENERGY_FLOOR) {
                        vars.PlayerCursePowerMAX = CURSE_ENERGY_FLOOR;
                    }
                    // Current curse energy is refilled to the maximum and synced on every tick,
                    // which makes it effectively unlimited while the stone is active.
                    vars.PlayerCursePower = vars.PlayerCursePowerMAX;
                    vars.syncPlayerVariables(player);
                });
    }

    /** Marker effect for stones with extra mechanics; other stones have none. */
    private static net.minecraft.world.effect.MobEffectInstance mechanicBuff(String key) {
        return switch (key) {
            // Duration -1 makes the marker effects infinite; they are removed only by
            // removeMechanicBuffs.
            case "fire_lava"   -> new net.minecraft.world.effect.MobEffectInstance(ModMobEffects.LAVA_ERUPTION.get(), -1, 0, false, true);
            case "tree_spirit" -> new net.minecraft.world.effect.MobEffectInstance(ModMobEffects.NATURAL_ECHO.get(), -1, 0, false, true);
            case "water_abyss" -> new net.minecraft.world.effect.MobEffectInstance(ModMobEffects.OCEAN_MIGHT.get(), -1, 0, false, true);
            case "voodoo"      -> new net.minecraft.world.effect.MobEffectInstance(ModMobEffects.DISASTER_BACTERIA.get(), -1, 0, false, true);
            case "wind_ride"   -> new net.minecraft.world.effect.MobEffectInstance(ModMobEffects.FREE_WIND.get(), -1, 0, false, true);
            default -> null;
        };
    }

    /**
     * All five markers are removed no matter which stone was active, since the key has already
     * been cleared by this point.
     */
    private static void removeMechanicBuffs(Player player) {
        player.m_21195_(ModMobEffects.LAVA_ERUPTION.get());
        player.m_21195_(ModMobEffects.NATURAL_ECHO.get());
        player.m_21195_(ModMobEffects.OCEAN_MIGHT.get());
        player.m_21195_(ModMobEffects.DISASTER_BACTERIA.get());
        player.m_21195_(ModMobEffects.FREE_WIND.get());
    }

    private static void ensureEffect(Player player, int amplifier) {
        var cur = player.m_21124_(MobEffects.f_19600_);
        // The effect is reapplied when the amplifier or infinite duration has drifted, e.g. after
        // milk or a shorter strength effect replaced it.
        if (cur == null || cur.m_19564_() != amplifier || cur.m_19557_() != -1) {
            player.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                    MobEffects.f_19600_, -1, amplifier, false, false, true), null);
        }
    }

    // ===== Five-stone extra mechanics =====

    @SubscribeEvent
    public static void onLivingHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // Damage changes run only on the server, where the amount is final.
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity victim = event.getEntity();
        // The attacker may be a projectile or a summoned entity, so resolve the stone carrier through the owner chain.
        Player stonePlayer = resolveStoneOwner(event.getSource());
        if (stonePlayer != null && stonePlayer.getPersistentData().m_128441_(ACTIVE_KEY)
                && isEligible(stonePlayer)) {
            // A. Stone damage multiplier
            var data = stonePlayer.getPersistentData();
            double bonus = data.m_128459_(DMG_KEY);
            // The stone multiplier is applied first, then the stone-specific bonus stacks on top,
            // e.g. 10 damage x dmg 2.0 x lava 1.3 = 26.
            if (bonus > 0 && event.getAmount() > 0) event.setAmount((float) (event.getAmount() * bonus));

            // B. Stone-specific mechanics x1.3 / x1.2 / x1.25 / x1.4
            float buff = attackerDamageBonus(stonePlayer.getPersistentData().m_128461_(ACTIVE_KEY));
            // Stones without extra mechanics return 1.0 and are left unchanged.
            if (buff > 1.0F) event.setAmount(event.getAmount() * buff);
        }

        // Victim x0.8 / x0.7 / x0.75
        if (victim instanceof Player player) {
            var data = player.getPersistentData();
            if (data.m_128441_(ACTIVE_KEY) && isEligible(player)) {
                float reduction = victimDamageReduction(data.m_128461_(ACTIVE_KEY));
                if (reduction < 1.0F) event.setAmount(event.getAmount() * reduction);
            }
        }
    }

    /**
     * Resolves which stone-carrying player, if any, owns a damage event by walking the
     * source / projectile owner / OWNER_UUID chain (up to four steps).
     */
    private static Player resolveStoneOwner(net.minecraft.world.damagesource.DamageSource source) {
        if (source == null) return null;
        net.minecraft.world.entity.Entity cur = source.m_7639_();
        // Falls back to the direct entity when the source has no causing entity.
        if (cur == null) cur = source.m_7640_();
        if (cur == null) return null;
        if (cur instanceof Player p && stoneActive(p)) return p;
        // A projectile's owner is the attacker, not the projectile itself.
        if (cur instanceof net.minecraft.world.entity.projectile.Projectile proj && proj.m_19749_() instanceof net.minecraft.world.entity.LivingEntity) {
            cur = proj.m_19749_();
        }
        // Owner links are followed at most four times, so a cyclic chain through other entities
        // cannot loop forever.
        for (int i = 0; i < 4; i++) {
            if (cur instanceof Player pp && stoneActive(pp)) return pp;
            String owner = cur.getPersistentData().m_128461_("OWNER_UUID");
            // An empty string means there is no OWNER_UUID tag, which ends the chain.
            if (owner.isEmpty()) break;
            net.minecraft.world.entity.Entity o = net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure.execute(cur.m_9236_(), owner);
            // The walk stops on an unresolved or non-living owner, or on an entity that owns
            // itself.
            if (!(o instanceof net.minecraft.world.entity.LivingEntity) || o == cur) break;
            cur = o;
        }
        return (cur instanceof Player pp && stoneActive(pp)) ? pp : null;
    }

    private static boolean stoneActive(Player player) {
        return player.getPersistentData().m_128441_(ACTIVE_KEY) && isEligible(player);
    }

    private static float attackerDamageBonus(String key) {
        return switch (key) {
            case "fire_lava" -> LAVA_DMG_BONUS;
            case "tree_spirit" -> TREE_DMG_BONUS;
            case "water_abyss" -> WATER_DMG_BONUS;
            case "voodoo" -> VOODOO_DMG_BONUS;
            case "wind_ride" -> WIND_DMG_BONUS;
            default -> 1.0F;
        };
    }

    private static float victimDamageReduction(String key) {
        return switch (key) {
            case "fire_lava" -> LAVA_DMG_REDUCTION;
            case "tree_spirit" -> TREE_DMG_REDUCTION;
            case "water_abyss" -> WATER_DMG_REDUCTION;
            case "voodoo" -> VOODOO_DMG_REDUCTION;
            case "wind_ride" -> WIND_DMG_REDUCTION;
            default -> 1.0F;
        };
    }

    /**
     * D. Lava Stone: nearby enemies (within 10) take 100 damage every 2 ticks.
     */
    private static void tickLavaAura(Player player) {
        // f_19797_ is the entity tick count; with an interval of 2 the aura fires on even ticks,
        // 10 times a second.
        if (player.f_19797_ % LAVA_BURN_INTERVAL != 0) return;
        // The box is built around the player's block position and grown by 10 on each axis, a cube
        // rather than a sphere.
        AABB box = new AABB(player.m_20183_()).m_82400_(LAVA_BURN_RADIUS);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                t -> t != player)) {
            // Only enemies are damaged: allies (group_1 tag) are skipped.
            if (target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)) continue;
            target.m_6469_(player.m_269291_().m_269549_(), LAVA_BURN_DAMAGE);
        }
    }

    /**
     * E. Voodoo Stone: every 5 seconds, nearby enemies (within 15) get smallpox / flu / retrovirus / Ebola / Black Death for 20 seconds.
     * Each re-application while a target still carries a disease raises the level of all five by one.
     */
    private static void tickVoodooAura(Player player) {
        // Every 100 ticks, which is 5 seconds at 20 ticks per second.
        if (player.f_19797_ % POISON_INTERVAL != 0) return;
        AABB box = new AABB(player.m_20183_()).m_82400_(POISON_RADIUS);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                t -> t != player)) {
            // Skip allies (group_1).
            if (target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)) continue;
            applyDiseases(target, true);
        }
    }

    /** Plague level per target: starts at 0 and rises by 1 when re-applied while a disease is still active. */
    private static void applyDiseases(LivingEntity target, boolean escalate) {
        // A missing level reads as 0; a negative stored value is clamped back to 0.
        int level = target.getPersistentData().m_128451_("rjjk_plague_level");
        if (level < 0) level = 0;
        // The level rises only while a disease is still active; once the 400-tick diseases wear
        // off between 100-tick pulses, the stored level carries over unchanged.
        if (escalate && hasAnyDisease(target)) level++;
        target.getPersistentData().m_128405_("rjjk_plague_level", level);
        applyFiveDiseases(target, level);
    }

    private static boolean hasAnyDisease(LivingEntity target) {
        return target.m_21023_(ModMobEffects.VIRUS_SMALLPOX.get())
                || target.m_21023_(ModMobEffects.MALICIOUS_FLU.get())
                || target.m_21023_(ModMobEffects.RETROVIRUS.get())
                || target.m_21023_(ModMobEffects.EBOLA.get())
                || target.m_21023_(ModMobEffects.BLACK_DEATH.get());
    }

    private static void applyFiveDiseases(LivingEntity target, int amplifier) {
        // 400 ticks is 20 seconds; each call also resets the remaining time of all five diseases.
        int duration = DISEASE_DURATION;
        target.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                ModMobEffects.VIRUS_SMALLPOX.get(), duration, amplifier, false, false), null);
        target.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                ModMobEffects.MALICIOUS_FLU.get(), duration, amplifier, false, false), null);
        target.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                ModMobEffects.RETROVIRUS.get(), duration, amplifier, false, false), null);
        target.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                ModMobEffects.EBOLA.get(), duration, amplifier, false, false), null);
        target.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                ModMobEffects.BLACK_DEATH.get(), duration, amplifier, false, false), null);
    }

    /**
     * Checks only that the key exists, not eligibility; it can be true for a tick before
     * onLivingTick removes an ineligible stone.
     */
    public static boolean hasStoneActive(Player player) {
        return player.getPersistentData().m_128441_(ACTIVE_KEY);
    }

    /** Super Cursed Meteor: true if the active stone allows casting it. */
    public static boolean hasSuperMeteor(Player player) {
        return hasStoneActive(player) && player.getPersistentData().m_128471_(SUPER_METEOR_KEY);
    }

    /** Returns the player's stone key (ACTIVE_KEY) or null. */
    public static String activeStoneKey(Player player) {
        return hasStoneActive(player) ? player.getPersistentData().m_128461_(ACTIVE_KEY) : null;
    }

    /** Whether this entity is a player with the Shadow Stone active. */
    public static boolean isShadowStoneActive(LivingEntity entity) {
        return entity instanceof Player p && "shadow".equals(activeStoneKey(p));
    }
}
