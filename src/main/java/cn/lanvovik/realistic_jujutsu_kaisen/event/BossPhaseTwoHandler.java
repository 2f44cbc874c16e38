/*
 * Runs on the server each living tick to move three boss types into a second phase once health
 * falls to a fifth of maximum, and to hold that phase afterward. Phase state lives in each
 * entity's persistent data: a flag and a saved Strength amplifier. enterPhaseTwo therefore runs
 * once, and maintainPhaseTwo then reasserts modifiers, size, texture and effects every tick and
 * fires a periodic aura. A second tick handler follows OWNER_UUID links from other non-player
 * entities; when they lead to a phase-two Carbon Hanami or Chicxulub Dagon, it doubles that
 * entity's size and health against baselines saved on the first boost.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BossPhaseTwoHandler {

    private static final String PHASE2_KEY = "rjjk_boss_phase2";
    private static final String STR_AMP_KEY = "rjjk_phase2_str_amp";
    /**
     * When this flag is true on a boss, onLivingTick returns before any phase logic, so that boss
     * never triggers or maintains phase two here.
     */
    public static final String WAR_RESTRICTED_BOSS_KEY = "rjjk_war_restricted_boss";
    /**
     * Set before the owner lookup, so each entity resolves its owner chain at most once, whether
     * or not a boss is found.
     */
    private static final String SKILL_CHECKED_KEY = "rjjk_phase2_skill_checked";
    private static final String SKILL_BOOST_KEY = "rjjk_phase2_skill_boost";
    /**
     * The three baseline keys hold values captured on the first boost, so targets stay at base
     * times two instead of compounding on every tick.
     */
    private static final String SKILL_BASE_SIZE_KEY = "rjjk_phase2_base_size";
    private static final String SKILL_BASE_SIZE_NBT_KEY = "rjjk_phase2_base_size_nbt";
    private static final String SKILL_BASE_HP_KEY = "rjjk_phase2_base_hp";

    /**
     * Example: with a maximum health of 300, phase two starts once health is at or below 60.
     */
    private static final double TRIGGER_RATIO = 0.20;
    /**
     * Compared against the entity's tick counter modulo this value, so the aura fires once every
     * 40 ticks.
     */
    private static final int AURA_INTERVAL_TICKS = 40;
    private static final double AURA_RADIUS = 10.0;

    private static final String TEXTURE_DARK_JOGO_P2 = "dark_jogo_phase2";
    private static final String TEXTURE_CARBON_HANAMI_P2 = "carbon_hanami_phase2";
    private static final String TEXTURE_CHICXULUB_DAGON_P2 = "chicxulub_dagon_phase2";
    /**
     * An absolute size set in place of the current one, not a multiplier.
     */
    private static final double PHASE_TWO_SIZE = 2.0;
    /**
     * Fixed modifier UUIDs let applyAttributeModifiers spot a modifier already present and add
     * each one only once.
     */
    private static final UUID HP_MOD_ID = UUID.fromString("6f1c9a34-1b2c-4d5e-9f70-a1b2c3d4e501");
    private static final UUID ARMOR_MOD_ID = UUID.fromString("6f1c9a34-1b2c-4d5e-9f70-a1b2c3d4e502");
    private static final String HP_MOD_NAME = "rjjk_phase2_hp";
    private static final String ARMOR_MOD_NAME = "rjjk_phase2_armor";

    private BossPhaseTwoHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Client-side copies are skipped, so phase state and attributes change only on the server.
        if (entity.m_9236_().m_5776_()) return;
        if (!(entity instanceof DarkJogoEntity) && !(entity instanceof CarbonHanamiEntity) && !((Object) entity instanceof ChicxulubDagonEntity)) return;
        if (entity.getPersistentData().m_128471_(WAR_RESTRICTED_BOSS_KEY)) return;

        CompoundTag pd = entity.getPersistentData();
        if (!pd.m_128471_(PHASE2_KEY)) {
            // A dead or zero-health boss does not trigger, so a killing blow cannot start phase
            // two.
            if (entity.m_21223_() <= 0.0F || entity.m_21224_()) return;
            double max = entity.m_21233_();
            if (max <= 0.0 || entity.m_21223_() > max * TRIGGER_RATIO) return;
            // enterPhaseTwo sets the phase flag first, so every later tick takes the maintain
            // branch instead.
            enterPhaseTwo(entity);
        } else {
            maintainPhaseTwo(entity);
        }
    }

    /**
     * Boosts non-boss entities whose OWNER_UUID chain leads to a Carbon Hanami or
     * Chicxulub Dagon in phase 2. The owner chain is checked only once per entity;
     * once flagged, the boost is re-applied every tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSkillEntityTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        if (entity instanceof Player) return;
        if (entity instanceof DarkJogoEntity) return;
        if (entity instanceof CarbonHanamiEntity) return;
        if ((Object) entity instanceof ChicxulubDagonEntity) return;

        CompoundTag pd = entity.getPersistentData();

        // Flagged entities are re-boosted every tick; boostSpawnedEntity raises only values below
        // their targets, so repeat calls change nothing once targets are met.
        if (pd.m_128471_(SKILL_BOOST_KEY)) {
            boostSpawnedEntity(entity);
            return;
        }

        // Tag type 8 is a string tag, so only entities with a string OWNER_UUID are examined.
        if (!pd.m_128471_(SKILL_CHECKED_KEY) && pd.m_128425_("OWNER_UUID", 8)) {
            // Because the checked flag is written first, an owner that enters phase two later is
            // not noticed for this entity.
            pd.m_128379_(SKILL_CHECKED_KEY, true);
            LivingEntity resolvedBoss = resolvePhaseTwoOwner(entity);
            if (resolvedBoss != null) {
                pd.m_128379_(SKILL_BOOST_KEY, true);
                boostSpawnedEntity(entity);
            }
        }
    }

    /**
     * Walks at most five owner links and returns the first phase-two Carbon Hanami or Chicxulub
     * Dagon found, passing through owners that are not bosses. The walk stops with null on an
     * empty UUID, an owner that is not living or cannot be resolved, or an entity that owns
     * itself.
     */
    private static LivingEntity resolvePhaseTwoOwner(LivingEntity entity) {
        Entity current = entity;
        for (int i = 0; i < 5; i++) {
            String uuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid.isEmpty()) break;
            Entity owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(), uuid);
            if (!(owner instanceof LivingEntity le) || owner == current) break;
            if (isPhaseTwoBoostBoss(le)) return le;
            current = owner;
        }
        return null;
    }

    /**
     * Dark Jogo is excluded here, so its summons are never boosted even in phase two.
     */
    private static boolean isPhaseTwoBoostBoss(LivingEntity entity) {
        if (!(entity instanceof CarbonHanamiEntity) && !((Object) entity instanceof ChicxulubDagonEntity)) return false;
        return entity.getPersistentData().m_128471_(PHASE2_KEY);
    }

    private static void boostSpawnedEntity(LivingEntity entity) {
        CompoundTag pd = entity.getPersistentData();

        AttributeInstance size = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (size != null) {
            // The first call records the current size as the baseline, and later calls reuse it.
            if (!pd.m_128441_(SKILL_BASE_SIZE_KEY)) {
                pd.m_128347_(SKILL_BASE_SIZE_KEY, size.m_22115_());
            }
            // Example: a baseline of 1.0 gives a target of 2.0; the 0.001 margin avoids rewriting
            // a value already at target.
            double target = pd.m_128459_(SKILL_BASE_SIZE_KEY) * 2.0;
            if (size.m_22115_() < target - 0.001) {
                size.m_22100_(target);
            }
        }
        // Mirrors the size doubling for a numeric "size" entry in persistent data, with its own
        // separate baseline.
        if (pd.m_128441_("size")) {
            if (!pd.m_128441_(SKILL_BASE_SIZE_NBT_KEY)) {
                pd.m_128347_(SKILL_BASE_SIZE_NBT_KEY, pd.m_128459_("size"));
            }
            double target = pd.m_128459_(SKILL_BASE_SIZE_NBT_KEY) * 2.0;
            if (pd.m_128459_("size") < target - 0.001) {
                pd.m_128347_("size", target);
            }
        }

        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null) {
            if (!pd.m_128441_(SKILL_BASE_HP_KEY)) {
                pd.m_128347_(SKILL_BASE_HP_KEY, health.m_22115_());
            }
            double target = pd.m_128459_(SKILL_BASE_HP_KEY) * 2.0;
            // Example: a baseline of 20 becomes 40 and the entity is healed to full. This happens
            // only when the value is raised, so damage taken afterward is not healed on later
            // ticks.
            if (health.m_22115_() < target - 0.001) {
                health.m_22100_(target);
                entity.m_21153_(entity.m_21233_());
            }
        }
    }

    private static void enterPhaseTwo(LivingEntity entity) {
        CompoundTag pd = entity.getPersistentData();
        pd.m_128379_(PHASE2_KEY, true);

        int strBonus = strengthBonus(entity);
        // Builds on any Strength already active. Example: Dark Jogo with amplifier 1 gets 1 + 5 =
        // 6, which is stored so maintainPhaseTwo can restore it. Duration -1 makes the effect
        // infinite.
        MobEffectInstance str = entity.m_21124_(MobEffects.f_19600_);
        int baseAmp = str == null ? 0 : str.m_19564_();
        int targetAmp = baseAmp + strBonus;
        pd.m_128405_(STR_AMP_KEY, targetAmp);
        entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, targetAmp, false, false), null);

        // Attribute modifiers go on before the heal below, so the boss is healed to the raised
        // maximum.
        applyAttributeModifiers(entity);
        applyPhaseTwoSize(entity);
        applyPhaseTwoTexture(entity);

        // The phase buff is infinite and shows particles, and it is added only when missing.
        if (!entity.m_21023_(phaseBuff(entity))) {
            entity.m_147215_(new MobEffectInstance(phaseBuff(entity), -1, 0, false, true), null);
        }
        // Example: with the health modifier in place, a Dark Jogo whose maximum was 300 is healed
        // to 500.
        entity.m_21153_(entity.m_21233_());

        // Each boss casts its enhanced skill once, on entry; only three types reach this point, so
        // the final branch is Chicxulub Dagon.
        if (entity instanceof DarkJogoEntity) {
            BlazingSunHandler.castEnhanced(entity);
        } else if (entity instanceof CarbonHanamiEntity) {
            LifePraiseHandler.castEnhanced(entity);
        } else {
            TidePrayerHandler.castEnhanced(entity);
        }
    }

    private static void maintainPhaseTwo(LivingEntity entity) {
        applyAttributeModifiers(entity);
        applyPhaseTwoSize(entity);
        applyPhaseTwoTexture(entity);
        if (!entity.m_21023_(phaseBuff(entity))) {
            entity.m_147215_(new MobEffectInstance(phaseBuff(entity), -1, 0, false, true), null);
        }
        // If Strength was removed or lowered below the stored amplifier, it is reapplied at the
        // stored level.
        int want = entity.getPersistentData().m_128451_(STR_AMP_KEY);
        MobEffectInstance cur = entity.m_21124_(MobEffects.f_19600_);
        if (cur == null || cur.m_19564_() < want) {
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, want, false, false), null);
        }
        if (entity.f_19797_ % AURA_INTERVAL_TICKS == 0) {
            applyAura(entity);
        }
    }

    /**
     * Entities are gathered from the bounding box grown by AURA_RADIUS, then the distance check
     * cuts that box down to a sphere. Carbon Hanami heals friends, Chicxulub Dagon heals friends
     * and damages everyone else, and Dark Jogo damages non-friends.
     */
    private static void applyAura(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        AABB box = entity.m_20191_().m_82400_(AURA_RADIUS);
        if (entity instanceof CarbonHanamiEntity) {
            for (LivingEntity ally : level.m_6443_(LivingEntity.class, box,
                    t -> t != entity && t.m_6084_() && isFriendly(entity, t))) {
                if (ally.m_20270_(entity) > AURA_RADIUS) continue;
                // Heals 5% of the ally's own maximum health, for example 10 for a maximum of 200.
                ally.m_5634_(ally.m_21233_() * 0.05f);
            }
        } else if ((Object) entity instanceof ChicxulubDagonEntity) {
            for (LivingEntity other : level.m_6443_(LivingEntity.class, box,
                    t -> t != entity && t.m_6084_())) {
                if (other.m_20270_(entity) > AURA_RADIUS) continue;
                if (isFriendly(entity, other)) {
                    other.m_5634_(other.m_21233_() * 0.03f);
                } else {
                    // Clearing the invulnerability timer lets this hit land even right after other
                    // damage.
                    other.f_19802_ = 0;
                    other.m_6469_(entity.m_269291_().m_269063_(), other.m_21233_() * 0.02f);
                }
            }
        } else {
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                    t -> t != entity && t.m_6084_() && !isFriendly(entity, t))) {
                if (target.m_20270_(entity) > AURA_RADIUS) continue;
                target.f_19802_ = 0;
                // Deals 5% of the target's own maximum health, so tougher targets take more damage
                // in absolute terms.
                target.m_6469_(entity.m_269291_().m_269549_(), target.m_21233_() * 0.05f);
            }
        }
    }

    private static void applyPhaseTwoTexture(LivingEntity entity) {
        if (entity instanceof DarkJogoEntity jogo) {
            jogo.setTexture(TEXTURE_DARK_JOGO_P2);
        } else if (entity instanceof CarbonHanamiEntity hanami) {
            hanami.setTexture(TEXTURE_CARBON_HANAMI_P2);
        } else if ((Object) entity instanceof ChicxulubDagonEntity dagon) {
            dagon.setTexture(TEXTURE_CHICXULUB_DAGON_P2);
        }
    }

    /**
     * Called every tick; the UUID lookup keeps each modifier from stacking. Example: Chicxulub
     * Dagon gains +400 health and +3 armor as flat additions.
     */
    private static void applyAttributeModifiers(LivingEntity entity) {
        double hpBonus = healthBonus(entity);
        double armorBonus = armorBonus(entity);
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null && hpBonus > 0.0 && health.m_22111_(HP_MOD_ID) == null) {
            health.m_22118_(new AttributeModifier(HP_MOD_ID, HP_MOD_NAME, hpBonus, AttributeModifier.Operation.ADDITION));
        }
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        if (armor != null && armorBonus > 0.0 && armor.m_22111_(ARMOR_MOD_ID) == null) {
            armor.m_22118_(new AttributeModifier(ARMOR_MOD_ID, ARMOR_MOD_NAME, armorBonus, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void applyPhaseTwoSize(LivingEntity entity) {
        AttributeInstance size = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
        // Resets size to 2.0 whenever anything else changes it.
        if (size != null && size.m_22115_() != PHASE_TWO_SIZE) {
            size.m_22100_(PHASE_TWO_SIZE);
        }
    }

    private static MobEffect phaseBuff(LivingEntity entity) {
        if (entity instanceof DarkJogoEntity) return ModMobEffects.HELL_BURNING_WORLD.get();
        if (entity instanceof CarbonHanamiEntity) return ModMobEffects.SPIRIT_FOREST_PRAISE.get();
        return ModMobEffects.VAST_OCEAN_OVERTURN.get();
    }

    /**
     * Dark Jogo gets +5 Strength levels, and the other two bosses get +3.
     */
    private static int strengthBonus(LivingEntity entity) {
        if (entity instanceof DarkJogoEntity) return 5;
        return 3;
    }

    private static double healthBonus(LivingEntity entity) {
        if (entity instanceof DarkJogoEntity) return 200.0;
        if (entity instanceof CarbonHanamiEntity) return 250.0;
        return 400.0;
    }

    private static double armorBonus(LivingEntity entity) {
        if (entity instanceof DarkJogoEntity) return 5.0;
        if (entity instanceof CarbonHanamiEntity) return 10.0;
        return 3.0;
    }

    /**
     * Friendship checks run in this order: a shared nonzero friend_num, alliance, being owned by
     * the caster, an OWNER_UUID equal to the caster's UUID string, and finally the faction and
     * spirit-manipulation checks. A zero friend_num is ignored so that untagged entities do not
     * all count as friends.
     */
    private static boolean isFriendly(LivingEntity caster, LivingEntity other) {
        double fa = caster.getPersistentData().m_128459_("friend_num");
        double fb = other.getPersistentData().m_128459_("friend_num");
        if (fa != 0 && fa == fb) return true;
        if (caster.m_7307_(other)) return true;
        if (other instanceof OwnableEntity owned && owned.m_269323_() == caster) return true;
        String ownerUuid = other.getPersistentData().m_128461_("OWNER_UUID");
        if (!ownerUuid.isEmpty() && ownerUuid.equals(caster.m_20149_())) return true;
        return JujutsuEntityCompat.isSameCurseFaction(caster, other)
                || JujutsuEntityCompat.isCursedSpiritManipulationFriendly(caster, other);
    }
}
