/*
 * Scales Ten Shadows shikigami and the merged beast on the server once per living tick. Each tick
 * reads the summoner's UUID from the OWNER_UUID string in the entity's persistent data. It picks a
 * tier from the summoner's Strength amplifier, or tier 3 for a SukunaFushiguroEntity owner, then
 * rewrites max health, armor and SIZE base values and sets an endless Strength effect. Ordinary
 * shikigami capture their base values once into the rjjk_ts_* keys and derive every tier from that
 * snapshot; the stored tier decides between a full reapply and a maintain pass. Expansion-derived
 * shikigami use halved numbers, and the merged beast uses fixed values instead of multipliers.
 * Before any scaling, a shikigami whose player summoner lacks the matching advancement is made to
 * target that player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;

import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.PiercingOxEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.TigerFuneralEntity;
import net.mcreator.jujutsucraft.entity.ToadEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/*
 * 十影式神阶级缩放。
 *
 * 阶级判定（以召唤者当前力量效果等级为准）：
 *   3 级：召唤者为伏黑宿傩，或力量 amplifier ≥ 49
 *   2 级：力量 amplifier ≥ 29
 *   1 级：其他所有情况。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class TenShadowsSukunaHandler {
    /**
     * Last tier written for this shikigami. An absent key reads as 0, which the expansion paths
     * treat as a first application and applyTier treats as a change from any real tier.
     */
    private static final String KEY_TIER = "rjjk_ts_tier";
    /**
     * Marker that the four base values below have been captured; once true, neither applyTier nor
     * snapshotBaseValues overwrites them.
     */
    private static final String KEY_SNAPSHOT = "rjjk_ts_snapshot";
    private static final String KEY_BASE_HP = "rjjk_ts_base_hp";
    private static final String KEY_BASE_STR = "rjjk_ts_base_str";
    private static final String KEY_BASE_ARMOR = "rjjk_ts_base_armor";
    /**
     * Snapshot of the SIZE attribute base value, or 1.0 when the entity has no SIZE attribute.
     */
    private static final String KEY_BASE_SIZE = "rjjk_ts_base_size";
    /**
     * Strength amplifiers are zero-based, so 29 is Strength level 30 and 49 is level 50.
     */
    private static final int TIER_2_MIN_AMP = 29;
    private static final int TIER_3_MIN_AMP = 49;
    /**
     * Multipliers on the snapshotted SIZE base: a base of 1.0 becomes 1.5 at tier 2 and 2.0 at
     * tier 3.
     */
    private static final double TIER_2_SIZE_SCALE = 1.5;
    private static final double TIER_3_SIZE_SCALE = 2.0;
    /**
     * Fixed merged-beast values that replace the multipliers; expansion-derived merged beasts get
     * half of them, so 450 health becomes 225.
     */
    private static final double AGITO_T2_HP = 450.0;
    private static final int AGITO_T2_STR_AMP = 24;
    private static final double AGITO_T3_HP = 700.0;
    private static final int AGITO_T3_STR_AMP = 34;
    private static final double AGITO_T3_ARMOR_BONUS = 10.0;
    private static final double TIER_3_ARMOR_BONUS = 10.0;

    /**
     * Runs the gates in a fixed order: untamed forcing first, then exclusions, then the merged
     * beast branch, then ordinary Ten Shadows scaling.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only the server side changes attributes and effects here; client-side ticks return at
        // once.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // Skips entities that are no longer alive.
        if (!entity.m_6084_()) {
            return;
        }
        // 未调伏的式神强制以召唤者玩家为目标，不再做阶级处理
        if (forceUntamedShikigamiTarget(entity)) {
            return;
        }
        // Summons recognised by BossAttributeHandler.isSukunaYutaSummon are excluded from all tier
        // scaling here.
        if (BossAttributeHandler.isSukunaYutaSummon(entity)) {
            return;
        }
        // 魔虚罗不参与阶级缩放
        if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            return;
        }

        // The merged beast is not part of isTenShadow and has its own fixed-value path, so it
        // branches off before that check.
        if (entity instanceof MergedBeastAgitoEntity) {
            handleAgito(entity);
            return;
        }

        if (!isTenShadow(entity)) {
            return;
        }
        // No resolvable summoner means no tier can be chosen, so the shikigami keeps whatever
        // values it has.
        Entity owner = getOwner(entity);
        if (owner == null) {
            return;
        }
        boolean sukunaFushiguroOwner = owner instanceof SukunaFushiguroEntity;
        // 仅玩家或伏黑宿傩召唤的式神参与缩放
        if (!(owner instanceof Player) && !sukunaFushiguroOwner) {
            return;
        }
        // 玩家召唤者须已解锁该式神
        if (owner instanceof Player && !ownerUnlockedShikigami(owner, entity)) return;

        // 召唤者为十影甚尔、影石生效或已解锁超越十影时不做缩放
        if (!(owner instanceof TenShadowsTojiEntity)
                && !(owner instanceof LivingEntity shadowOwner && BossStoneHandler.isShadowStoneActive(shadowOwner))
                && !(owner instanceof LivingEntity skillOwner && SkillUnlockHandler.isAboveTenShadowsUnlocked(skillOwner))) {
            // The expansion check comes before the tier 1 cut-off because expansion shikigami are
            // halved even at tier 1.
            int tier = determineTier(owner);

            // 领域展开衍生的式神按减半数值处理
            if (TechniqueExpansionHandler.isExpansionShikigami(entity)) {
                applyExpansionTier(entity, tier);
                return;
            }

            // Tier 1 ordinary shikigami never reach applyTier, so values written at an earlier,
            // higher tier stay as they are.
            if (tier <= 1) {
                return;
            }

            applyTier(entity, owner, tier);
        }
    }

    /**
     * Applies the same owner, unlock and exemption gates as onLivingTick, then uses the fixed
     * merged-beast values instead of multipliers.
     */
    private static void handleAgito(LivingEntity agito) {
        Entity owner = getOwner(agito);
        if (owner == null) {
            return;
        }
        boolean sukunaFushiguroOwner = owner instanceof SukunaFushiguroEntity;
        if (!(owner instanceof Player) && !sukunaFushiguroOwner) return;
        // 同普通十影，玩家召唤者须已解锁该式神
        if (owner instanceof Player && !ownerUnlockedShikigami(owner, agito)) return;

        if (!(owner instanceof TenShadowsTojiEntity)
                && !(owner instanceof LivingEntity shadowOwner && BossStoneHandler.isShadowStoneActive(shadowOwner))
                && !(owner instanceof LivingEntity skillOwner && SkillUnlockHandler.isAboveTenShadowsUnlocked(skillOwner))) {
            int tier = determineTier(owner);

            if (TechniqueExpansionHandler.isExpansionShikigami(agito)) {
                applyExpansionAgitoTier(agito, tier);
                return;
            }

            if (tier <= 1) {
                return;
            }
            applyAgitoTier(agito, tier);
        }
    }

    /**
     * Worked examples: an owner amplifier of 35 gives tier 2, 49 gives tier 3, and 10 gives tier
     * 1. A non-living owner also gives tier 1.
     */
    private static int determineTier(Entity owner) {
        // 伏黑宿傩固定 3 阶；其余按召唤者自身的力量 amplifier 判定
        if (owner instanceof SukunaFushiguroEntity) {
            return 3;
        }
        if (owner instanceof LivingEntity livingOwner) {
            int strAmp = getStrengthAmplifier(livingOwner);
            if (strAmp >= TIER_3_MIN_AMP) {
                return 3;
            }
            if (strAmp >= TIER_2_MIN_AMP) {
                return 2;
            }
            return 1;
        }
        return 1;
    }

    private static void applyTier(LivingEntity shikigami, Entity owner, int tier) {
        CompoundTag data = shikigami.getPersistentData();
        // A fresh shikigami reads 0 here, so it never matches tier 2 or 3 and always passes
        // through the snapshot branch first.
        int currentTier = data.m_128451_(KEY_TIER);

        if (currentTier == tier) {
            maintainTier(shikigami, tier);
            return;
        }

        // 首次应用时快照基础值。升阶时沿用首次快照，
        // 不在当前值上累计，避免数值复利。
        if (!data.m_128471_(KEY_SNAPSHOT)) {
            // Captures the current Strength amplifier, which is 0 without the effect, plus base
            // health (20 if absent), base armor (0 if absent) and base size.
            int baseStr = getStrengthAmplifier(shikigami);
            data.m_128405_(KEY_BASE_STR, baseStr);
            AttributeInstance healthAttr = shikigami.m_21051_(Attributes.f_22276_);
            double baseHp = healthAttr != null ? healthAttr.m_22115_() : 20.0;
            data.m_128347_(KEY_BASE_HP, baseHp);
            AttributeInstance armorAttr = shikigami.m_21051_(Attributes.f_22284_);
            double baseArmor = armorAttr != null ? armorAttr.m_22115_() : 0.0;
            data.m_128347_(KEY_BASE_ARMOR, baseArmor);
            data.m_128347_(KEY_BASE_SIZE, getBaseSize(shikigami));
            data.m_128379_(KEY_SNAPSHOT, true);
        }

        // The tier is stored before the values are applied, so the next tick at the same tier goes
        // to maintainTier.
        data.m_128405_(KEY_TIER, tier);

        applyTierFromSnapshot(shikigami, tier);
    }

    private static void applyTierFromSnapshot(LivingEntity shikigami, int tier) {
        CompoundTag data = shikigami.getPersistentData();
        double baseHp = data.m_128459_(KEY_BASE_HP);
        int baseStr = data.m_128451_(KEY_BASE_STR);
        double baseArmor = data.m_128459_(KEY_BASE_ARMOR);
        double baseSize = data.m_128459_(KEY_BASE_SIZE);

        applyTierModifiers(shikigami, tier, baseHp, baseStr, baseArmor, baseSize, false);
    }

    /**
     * Computes target values from the given base values and writes them as attribute base values.
     * Example: base health 20, Strength 0 and armor 2 at tier 3 give 60, 20 and 12; with expand
     * set they become 30, a halved amplifier, and 6.
     */
    private static void applyTierModifiers(LivingEntity shikigami, int tier,
            double baseHp, int baseStr, double baseArmor, double baseSize, boolean expand) {
        double targetHp;
        int targetStrAmp;
        double targetArmor;
        if (tier == 2) {
            // 2 阶：生命翻倍，力量 +10
            targetHp = baseHp * 2;
            targetStrAmp = baseStr + 10;
            targetArmor = baseArmor;
        } else if (tier == 3) {
            // 3 阶：生命三倍，力量 +20，护甲 +10
            targetHp = baseHp * 3;
            targetStrAmp = baseStr + 20;
            targetArmor = baseArmor + TIER_3_ARMOR_BONUS;
        } else {
            targetHp = baseHp;
            targetStrAmp = baseStr;
            targetArmor = baseArmor;
        }
        // 玉犬单独计算力量等级
        if (isDivineDogPup(shikigami)) {
            // Divine dog pups ignore the +10/+20 above and use dogHalfStrengthAmp instead.
            targetStrAmp = dogHalfStrengthAmp(baseStr, tier);
        }
        // Size is not halved for expansion shikigami; only health, Strength and armor are.
        double targetSize = tierSize(baseSize, tier);

        // 领域衍生式神数值减半（生命、护甲向下取整）
        if (expand) {
            targetHp = Math.floor(targetHp / 2);
            targetStrAmp = TechniqueExpansionHandler.halfStrengthAmplifier(targetStrAmp);
            targetArmor = Math.floor(targetArmor / 2);
        }

        // 1 阶的目标体型即基础体型
        applySize(shikigami, targetSize);

        AttributeInstance healthAttr = shikigami.m_21051_(Attributes.f_22276_);
        if (healthAttr != null) {
            healthAttr.m_22100_(targetHp);
            // 非领域衍生式神升阶后回满血
            if (!expand) shikigami.m_21153_(shikigami.m_21233_());
        }
        // 直接设置基础值，避免重复叠加
        AttributeInstance armorAttr = shikigami.m_21051_(Attributes.f_22284_);
        if (armorAttr != null) {
            armorAttr.m_22100_(targetArmor);
        }

        // Strength is written last as an effect, not an attribute, so it goes through
        // forceStrength's skip-if-equal check.
        forceStrength(shikigami, targetStrAmp);
    }

    /**
     * 领域衍生式神：按阶级缩放后数值减半（生命、护甲向下取整，力量 amplifier 减半），
     * 首次应用时回满血。
     */
    private static void applyExpansionTier(LivingEntity shikigami, int tier) {
        CompoundTag data = shikigami.getPersistentData();
        // Reads 0 only before the first call, because the next line always stores at least 1.
        boolean firstApply = data.m_128451_(KEY_TIER) == 0;
        // Math.max keeps the stored tier nonzero even at tier 1, so later ticks are not treated as
        // a first application.
        data.m_128405_(KEY_TIER, Math.max(tier, 1));
        // This path runs every tick and overwrites health and armor from the snapshot each time,
        // unlike the raise-only maintain passes.
        snapshotBaseValues(shikigami, data);
        applyTierModifiers(shikigami, tier,
                data.m_128459_(KEY_BASE_HP), data.m_128451_(KEY_BASE_STR),
                data.m_128459_(KEY_BASE_ARMOR), data.m_128459_(KEY_BASE_SIZE),
                true);
        // applyTierModifiers skips healing when expand is set, so an expansion shikigami is healed
        // only once, here.
        if (firstApply) {
            shikigami.m_21153_(shikigami.m_21233_());
        }
    }

    /** 领域衍生的合体兽：2/3 阶使用固定数值并减半，首次应用时回满血（见 applyExpansionTier） */
    private static void applyExpansionAgitoTier(LivingEntity agito, int tier) {
        CompoundTag data = agito.getPersistentData();
        boolean firstApply = data.m_128451_(KEY_TIER) == 0;
        data.m_128405_(KEY_TIER, Math.max(tier, 1));
        snapshotBaseValues(agito, data);
        double baseHp = data.m_128459_(KEY_BASE_HP);
        int baseStr = data.m_128451_(KEY_BASE_STR);
        double baseArmor = data.m_128459_(KEY_BASE_ARMOR);
        double targetHp;
        int targetStrAmp;
        double targetArmor;
        if (tier == 2) {
            // Tier 2 keeps the snapshot armor; only tier 3 adds AGITO_T3_ARMOR_BONUS.
            targetHp = AGITO_T2_HP; targetStrAmp = AGITO_T2_STR_AMP; targetArmor = baseArmor;
        } else if (tier == 3) {
            targetHp = AGITO_T3_HP; targetStrAmp = AGITO_T3_STR_AMP; targetArmor = baseArmor + AGITO_T3_ARMOR_BONUS;
        } else {
            targetHp = baseHp; targetStrAmp = baseStr; targetArmor = baseArmor;
        }
        // Every branch, tier 1 included, is halved. For example, tier 3 gives floor(700 / 2) = 350
        // health.
        targetHp = Math.floor(targetHp / 2);
        targetStrAmp = TechniqueExpansionHandler.halfStrengthAmplifier(targetStrAmp);
        targetArmor = Math.floor(targetArmor / 2);
        // Size follows the same snapshot multipliers as ordinary shikigami and is not halved.
        applySize(agito, tierSize(data.m_128459_(KEY_BASE_SIZE), tier));
        AttributeInstance hpAttr = agito.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) hpAttr.m_22100_(targetHp);
        AttributeInstance armorAttr = agito.m_21051_(Attributes.f_22284_);
        if (armorAttr != null) armorAttr.m_22100_(targetArmor);
        forceStrength(agito, targetStrAmp);
        // Healing comes after the max health change, so the merged beast starts at the new halved
        // maximum.
        if (firstApply) agito.m_21153_(agito.m_21233_());
    }

    /**
     * Captures the same four values as applyTier's inline snapshot. It does nothing once
     * KEY_SNAPSHOT is set, so calling it every tick is harmless.
     */
    private static void snapshotBaseValues(LivingEntity shikigami, CompoundTag data) {
        if (data.m_128471_(KEY_SNAPSHOT)) return;
        data.m_128405_(KEY_BASE_STR, getStrengthAmplifier(shikigami));
        AttributeInstance hpAttr = shikigami.m_21051_(Attributes.f_22276_);
        data.m_128347_(KEY_BASE_HP, hpAttr != null ? hpAttr.m_22115_() : 20.0);
        AttributeInstance armorAttr = shikigami.m_21051_(Attributes.f_22284_);
        data.m_128347_(KEY_BASE_ARMOR, armorAttr != null ? armorAttr.m_22115_() : 0.0);
        data.m_128347_(KEY_BASE_SIZE, getBaseSize(shikigami));
        data.m_128379_(KEY_SNAPSHOT, true);
    }

    // 阶级不变时维持数值：体型与力量重设，生命与护甲只抬不降
    private static void maintainTier(LivingEntity shikigami, int tier) {
        CompoundTag data = shikigami.getPersistentData();
        double baseHp = data.m_128459_(KEY_BASE_HP);
        int baseStr = data.m_128451_(KEY_BASE_STR);
        double baseArmor = data.m_128459_(KEY_BASE_ARMOR);
        double targetHp;
        int targetStrAmp;
        double targetArmor;
        if (tier == 2) {
            targetHp = baseHp * 2;
            targetStrAmp = baseStr + 10;
            targetArmor = baseArmor;
        } else {
            targetHp = baseHp * 3;
            targetStrAmp = baseStr + 20;
            targetArmor = baseArmor + TIER_3_ARMOR_BONUS;
        }
        if (isDivineDogPup(shikigami)) {
            targetStrAmp = dogHalfStrengthAmp(baseStr, tier);
        }

        // Size is rewritten every tick, so outside changes to the SIZE base value do not persist
        // at tiers 2 and 3.
        applySize(shikigami, tierSize(data.m_128459_(KEY_BASE_SIZE), tier));

        AttributeInstance healthAttr = shikigami.m_21051_(Attributes.f_22276_);
        if (healthAttr != null && healthAttr.m_22115_() < targetHp) {
            healthAttr.m_22100_(targetHp);
        }
        AttributeInstance armorAttr = shikigami.m_21051_(Attributes.f_22284_);
        if (armorAttr != null && armorAttr.m_22115_() < targetArmor) {
            armorAttr.m_22100_(targetArmor);
        }

        forceStrength(shikigami, targetStrAmp);
    }

    // 合体兽：2 阶生命 450、力量 24；3 阶生命 700、力量 34、护甲 +10
    private static void applyAgitoTier(LivingEntity agito, int tier) {
        CompoundTag data = agito.getPersistentData();
        int currentTier = data.m_128451_(KEY_TIER);

        if (currentTier == tier) {
            maintainAgitoTier(agito, tier);
            return;
        }

        // 快照基础值（仅首次）
        snapshotBaseValues(agito, data);
        // The tier size comes from the snapshot, so moving between tiers does not compound the
        // size.
        applySize(agito, tierSize(data.m_128459_(KEY_BASE_SIZE), tier));
        if (tier == 2) {
            AttributeInstance hpAttr = agito.m_21051_(Attributes.f_22276_);
            if (hpAttr != null) hpAttr.m_22100_(AGITO_T2_HP);
            // Health is reset to the new maximum each time the stored tier changes.
            agito.m_21153_(agito.m_21233_());
        } else {
            AttributeInstance hpAttr = agito.m_21051_(Attributes.f_22276_);
            if (hpAttr != null) hpAttr.m_22100_(AGITO_T3_HP);
            agito.m_21153_(agito.m_21233_());
            // 3 阶在当前护甲基础值上 +10
            AttributeInstance armorAttr = agito.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) {
                // Adds the bonus to the current armor base value, not to the snapshot, every time
                // the stored tier changes to 3.
                armorAttr.m_22100_(armorAttr.m_22115_() + AGITO_T3_ARMOR_BONUS);
            }
        }

        forceStrength(agito, tier == 2 ? AGITO_T2_STR_AMP : AGITO_T3_STR_AMP);

        // The tier is stored after the values are applied, so the next tick at this tier goes to
        // maintainAgitoTier.
        data.m_128405_(KEY_TIER, tier);
    }

    // 合体兽阶级不变时维持数值
    private static void maintainAgitoTier(LivingEntity agito, int tier) {
        CompoundTag data = agito.getPersistentData();
        snapshotBaseValues(agito, data);

        applySize(agito, tierSize(data.m_128459_(KEY_BASE_SIZE), tier));

        if (tier == 2) {
            AttributeInstance hpAttr = agito.m_21051_(Attributes.f_22276_);
            if (hpAttr != null && hpAttr.m_22115_() < AGITO_T2_HP) hpAttr.m_22100_(AGITO_T2_HP);
            forceStrength(agito, AGITO_T2_STR_AMP);
        } else {
            AttributeInstance hpAttr = agito.m_21051_(Attributes.f_22276_);
            if (hpAttr != null && hpAttr.m_22115_() < AGITO_T3_HP) hpAttr.m_22100_(AGITO_T3_HP);
            forceStrength(agito, AGITO_T3_STR_AMP);
        }
    }

    /** 玉犬（黑/白） */
    private static boolean isDivineDogPup(LivingEntity entity) {
        return entity instanceof DivineDogBlackEntity || entity instanceof DivineDogWhiteEntity;
    }

    /** 玉犬力量等级为对应“浑”等级的一半（向下取整，最低 0）。 */
    private static int dogHalfStrengthAmp(int baseStr, int tier) {
        int bonus = tier >= 3 ? 20 : (tier == 2 ? 10 : 0);
        // The floor of 2 makes any base below 2 count as 2 before the bonus.
        int totalityLevel = Math.max(baseStr, 2) + bonus + 1;
        return Math.max(0, totalityLevel / 2 - 1);
    }

    /**
     * The merged beast and Mahoraga are not in this set; callers that need them test for them
     * separately.
     */
    private static boolean isTenShadow(LivingEntity entity) {
        return entity instanceof DivineDogBlackEntity
            || entity instanceof DivineDogWhiteEntity
            || entity instanceof DivineDogTotalityEntity
            || entity instanceof RabbitEscapeEntity
            || entity instanceof NueEntity
            || entity instanceof GreatSerpentEntity
            || entity instanceof MaxElephantEntity
            || entity instanceof RoundDeerEntity
            || entity instanceof PiercingOxEntity
            || entity instanceof ToadEntity
            || entity instanceof TigerFuneralEntity;
    }

    /**
     * 十影/魔虚罗实体类到其 advancement 的映射。未列入映射的实体返回 null，调用方应视为"不受门禁约束"。
     */
    public static net.minecraft.resources.ResourceLocation shikigamiAdvancement(Entity shikigami) {
        String path;
        if (shikigami instanceof net.mcreator.jujutsucraft.entity.DivineDogWhiteEntity
                || shikigami instanceof net.mcreator.jujutsucraft.entity.DivineDogBlackEntity) {
            path = "skill_divine_dogs";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity) {
            path = "skill_divine_dog_totality";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.NueEntity) {
            path = "skill_nue";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.GreatSerpentEntity) {
            path = "skill_great_serpent";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.ToadEntity) {
            path = "skill_toad";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.MaxElephantEntity) {
            path = "skill_max_elephant";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.RabbitEscapeEntity) {
            path = "skill_rabbit_escape";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.RoundDeerEntity) {
            path = "skill_round_deer";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.PiercingOxEntity) {
            path = "skill_piercing_ox";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.TigerFuneralEntity) {
            path = "skill_tiger_funeral";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity) {
            path = "skill_merged_beast_agito";
        } else if (shikigami instanceof net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            path = "skill_mahoraga";
        } else {
            return null;
        }
        return new net.minecraft.resources.ResourceLocation("jujutsucraft", path);
    }

    /** 召唤者是否已解锁该式神对应的进度。 */
    public static boolean ownerUnlockedShikigami(Entity owner, Entity shikigami) {
        net.minecraft.resources.ResourceLocation advancement = shikigamiAdvancement(shikigami);
        if (advancement == null) {
            // 未知实体类型不拦截
            return true;
        }
        return SkillUnlockHandler.hasAdvancement(owner, advancement);
    }

    /**
     * 清除对创造/旁观玩家的锁定；召唤者为同一世界中存活、且未解锁该式神的生存玩家时，强制以其为目标并返回 true。
     */
    private static boolean forceUntamedShikigamiTarget(LivingEntity entity) {
        if (!isTenShadow(entity)
                && !(entity instanceof MergedBeastAgitoEntity)
                && !(entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) {
            return false;
        }
        // A shikigami with the Ambush flag keeps its own targeting and goes on to normal scaling.
        if (entity.getPersistentData().m_128471_("Ambush")) {
            return false; // 伏击状态的式神不受此限制
        }
        // A creative or spectator player locked as the target is dropped, whether or not they are
        // the owner.
        if (entity instanceof Mob mob
                && mob.m_5448_() instanceof Player locked
                && (locked.m_7500_() || locked.m_5833_())) {
            mob.m_6710_(null);
        }

        Entity owner = getOwner(entity);
        // The owner must be in the same level as the shikigami, compared by reference, before it
        // can be forced as the target.
        if (owner instanceof Player player
                && player.m_9236_() == entity.m_9236_()
                && !ownerUnlockedShikigami(player, entity)) {
            // Returning false lets onLivingTick continue, where its own unlock check then stops
            // scaling for this player.
            if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
                return false;
            }
            // The target is set only when it differs, so a target that is already correct is not
            // reassigned every tick.
            if (entity instanceof Mob mob && mob.m_5448_() != player) {
                mob.m_6710_(player);
            }
            return true;
        }
        return false;
    }

    /**
     * getString returns an empty string for a missing key, and that is treated as having no owner.
     */
    private static Entity getOwner(LivingEntity shikigami) {
        String ownerUuid = shikigami.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) return null;
        return GetEntityFromUUIDProcedure.execute(shikigami.m_9236_(), ownerUuid);
    }

    // 强制写入无限时长的力量效果（绕过效果免疫检查）；等级已一致时不重复写入
    private static void forceStrength(LivingEntity entity, int amplifier) {
        // Comparing the amplifier first avoids replacing the effect on every tick once it already
        // matches.
        MobEffectInstance current = entity.m_21124_(MobEffects.f_19600_);
        if (current != null && current.m_19564_() == amplifier) {
            return;
        }
        // A duration of -1 makes the effect endless, and both flags false make it non-ambient and
        // hide its particles. It is added with no source entity.
        entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, amplifier, false, false), null);
    }

    /**
     * Returns 0 both with no effect and with Strength I, so the two cases cannot be told apart.
     */
    private static int getStrengthAmplifier(LivingEntity entity) {
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        return strength != null ? strength.m_19564_() : 0;
    }

    private static double getBaseSize(LivingEntity entity) {
        AttributeInstance sizeInst = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
        return sizeInst != null ? sizeInst.m_22115_() : 1.0;
    }

    private static double tierSize(double baseSize, int tier) {
        if (tier == 2) return baseSize * TIER_2_SIZE_SCALE;
        if (tier == 3) return baseSize * TIER_3_SIZE_SCALE;
        return baseSize;
    }

    /**
     * Writes the base value, so SIZE modifiers added elsewhere still stack on top of it.
     */
    private static void applySize(LivingEntity shikigami, double size) {
        AttributeInstance sizeAttr = shikigami.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeAttr != null) {
            sizeAttr.m_22100_(size);
        }
    }

    /**
     * Nue is excluded from this query even though it takes part in tier scaling.
     */
    public static boolean isScalableTenShadow(LivingEntity entity) {
        return isTenShadow(entity) && !(entity instanceof NueEntity);
    }

    /**
     * Uses the current value, modifiers included; an entity counts as giant only when that value
     * is strictly greater than 1.0.
     */
    public static boolean isGiantTenShadow(LivingEntity entity) {
        AttributeInstance sizeInst = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeInst == null) return false;
        return sizeInst.m_22135_() > 1.0;
    }

    /**
     * Falls back to 1.0 when the entity has no SIZE attribute, matching getBaseSize's default.
     */
    public static double tenShadowRenderScale(LivingEntity entity) {
        AttributeInstance sizeInst = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
        return sizeInst != null ? sizeInst.m_22135_() : 1.0;
    }

    /**
     * 体型由 geo 模型按 SIZE 自行缩放的式神（浑、虎葬、蛤蟆、合体兽）。
     */
    public static boolean isGeoSizeScaledShikigami(Entity entity) {
        return entity instanceof net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity
            || entity instanceof net.mcreator.jujutsucraft.entity.TigerFuneralEntity
            || entity instanceof net.mcreator.jujutsucraft.entity.ToadEntity
            || entity instanceof net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
    }
}
