/*
 * Drives the PsychicKevinEntity. On its first tick it raises max health, armor and toughness, adds
 * four effects with duration -1 and fixes its gear to a single Curse Reverse Sword. After that,
 * each tick it keeps or picks a target and casts skills. A cast writes a numeric id to the
 * persistent "skill" key and adds the CURSED_TECHNIQUE effect, and no new cast starts until both
 * are cleared and a 120-tick cooldown has passed. The hurt handler cancels damage coming from
 * Kevin or from entities whose OWNER_UUID matches it, and lets each skill id damage Kevin only
 * once. onKevinAfterAiTick has no @SubscribeEvent, so it runs only where other code calls it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.PsychicKevinEntity;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.item.CurseReverseSwordItem;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.item.ModItems;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 心灵 Kevin（{@link PsychicKevinEntity}）行为：血量 800、力量增幅 49、六眼&无下限、清空主手外装备、常驻手持诅咒逆转剑。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class PsychicKevinHandler {

	private PsychicKevinHandler() {
	}

    /**
     * Stat values applied once during setup. Effect amplifiers are zero-based, so 49 gives
     * Strength level 50 and 2 gives Regeneration III.
     */
    private static final double KEVIN_MAX_HEALTH = 800.0D;
    private static final double KEVIN_ARMOR = 30.0D;
    private static final double KEVIN_ARMOR_TOUGHNESS = 4.0D;
    private static final int KEVIN_STRENGTH_AMPLIFIER = 49;
    private static final int KEVIN_REGENERATION_AMPLIFIER = 2;

    /**
     * Persistent flag that stops the one-time setup from running again, including after the entity
     * is saved and reloaded.
     */
    private static final String KEY_BOOSTED = "rjjk_kevin_boosted";

    /** 施放技能冷却（游戏时间 tick）。 */
    private static final long CAST_COOLDOWN_TICKS = 120L;
    /**
     * Stores the absolute game time before which no cast may start, as a long in persistent data.
     * An absent key reads as 0, so the first cast is never delayed.
     */
    private static final String KEY_CAST_CD = "rjjk_kevin_cast_cd_until";

    // 技能随机池
    private static final double[] SKILL_POOL = new double[] {
            206, 207, 208, 215,
            106,
            1606, 1619,
            7115,
    };
    private static final double SKILL_BLUE_FIST = 208;

    /**
     * Compound of "skill:<id>" booleans listing each skill id that has already hit Kevin. Nothing
     * here removes entries, so each id lands at most once per Kevin.
     */
    private static final String KEY_RECORDED = "rjjk_kevin_recorded";
    /** 无目标时搜索玩家的距离。 */
    private static final double ENGAGEMENT_RANGE = 32.0D;

    /**
     * The order matters: setup runs first, then targeting, then the dispel check, and only then
     * the cast gates. With no living target the method returns before any skill logic, so Kevin
     * never casts while idle.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof PsychicKevinEntity kevin)) return;
        if (kevin.m_9236_().f_46443_) return;

        CompoundTag tag = kevin.getPersistentData();
        if (!tag.m_128471_(KEY_BOOSTED)) {
            tag.m_128379_(KEY_BOOSTED, true);
            applyStats(kevin);
            clearKevinEquipment(kevin);
            ensureCurseSwordInMainhand(kevin);
        }

        long now = kevin.m_9236_().m_46467_();

        // ---- 激进追逐 ----
        LivingEntity aggro = ensureTarget(kevin);
        if (aggro == null || !aggro.m_6084_()) return;

        // ---- 不稳/清除咒术时退蓝，否则随机施法（短 CD，每 ~6 秒一次）----
        if (kevin.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || kevin.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            // 不稳/清除咒术：强制取消蓝
            if (kevin.m_21023_(ModMobEffects.BLUE_FIST.get())) {
                kevin.m_21195_(ModMobEffects.BLUE_FIST.get());
            }
            return;
        }

        // A cast still in progress (the CURSED_TECHNIQUE effect or a nonzero skill value) blocks a
        // new one, as does an unexpired cooldown.
        if (kevin.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;
        if (tag.m_128459_("skill") != 0) return;
        // For example, a cast at time 1000 stores 1120, so the next cast can start at 1120, about
        // 6 seconds at 20 ticks per second.
        if (now < tag.m_128454_(KEY_CAST_CD)) return;

        // Blue Fist takes priority: while its effect is missing it is cast instead of a pool
        // skill, so after the dispel branch removes it, the next allowed cast restores it.
        if (!kevin.m_21023_(ModMobEffects.BLUE_FIST.get())) {
            tag.m_128356_(KEY_CAST_CD, now + CAST_COOLDOWN_TICKS);
            castSkill(kevin, SKILL_BLUE_FIST);
            return;
        }

        tag.m_128356_(KEY_CAST_CD, now + CAST_COOLDOWN_TICKS);
        // The level's random source picks an index from 0 to 7 across the eight pool entries.
        double s = SKILL_POOL[kevin.m_9236_().f_46441_.m_188503_(SKILL_POOL.length)];
        castSkill(kevin, s);
    }

    /**
     * If the current target is alive it is returned, and a move order toward it is issued only
     * when Kevin is farther than 16 blocks (squared distance above 256) and the navigator check
     * passes. Otherwise, on a ServerLevel, the closest player that is alive and passes the second
     * filter becomes the target. The method returns null when no player qualifies or the level is
     * not a ServerLevel.
     */
    private static LivingEntity ensureTarget(PsychicKevinEntity kevin) {
        LivingEntity target = kevin.m_5448_();
        if (target != null && target.m_6084_()) {
            if (kevin.m_9236_() instanceof ServerLevel) {
                if (kevin.m_20280_(target) > 16.0D * 16.0D && kevin.m_21573_().m_26571_()) {
                    kevin.m_21573_().m_5624_(target, 1.2);
                }
            }
            return target;
        }
        if (kevin.m_9236_() instanceof ServerLevel sl) {
            LivingEntity nearest = null;
            // Squared distances avoid a square root. The limit is 32² = 1024, so a player at 20
            // blocks (400) beats one at 30 (900), and one at 33 (1089) is ignored.
            double best = (double) ENGAGEMENT_RANGE * (double) ENGAGEMENT_RANGE;
            for (Player p : sl.m_6907_()) {
                if (!p.m_6084_() || p.m_5833_()) continue;
                double d = kevin.m_20280_(p);
                if (d < best) {
                    best = d;
                    nearest = p;
                }
            }
            if (nearest != null) {
                kevin.m_6710_(nearest);
            }
            return nearest;
        }
        return null;
    }

    /**
     * Base values are set first, then the effects are added without particles but with icons.
     * Health is then set to the new maximum, so Kevin starts at 800 rather than at its earlier
     * health.
     */
    private static void applyStats(LivingEntity kevin) {
        setAttr(kevin, Attributes.f_22276_, KEVIN_MAX_HEALTH);
        setAttr(kevin, Attributes.f_22284_, KEVIN_ARMOR);
        setAttr(kevin, Attributes.f_22285_, KEVIN_ARMOR_TOUGHNESS);
        kevin.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, KEVIN_STRENGTH_AMPLIFIER, false, false, true), null);
        kevin.m_147215_(new MobEffectInstance(MobEffects.f_19605_, -1, KEVIN_REGENERATION_AMPLIFIER, false, false, true), null);
        kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), -1, 0, false, false, true), null);
        kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0, false, false, true), null);
        kevin.m_21153_(kevin.m_21233_());
    }

    /**
     * Six Eyes is re-added only when it is missing, so an existing instance is not replaced every
     * tick.
     */
    private static void ensureSixEyes(LivingEntity kevin) {
        if (!kevin.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
            kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), -1, 0, false, false, true), null);
        }
    }

    private static void ensureInfinity(LivingEntity kevin) {
        if (!kevin.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) {
            kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0, false, false, true), null);
        }
    }

    /** 清空主手以外的所有装备栏。 */
    public static void clearKevinEquipment(LivingEntity kevin) {
        // Non-Mob entities are left untouched. Every non-empty slot other than MAINHAND is
        // emptied, which covers both the armor slots and the offhand.
        if (!(kevin instanceof Mob mob)) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.MAINHAND) continue;
            ItemStack cur = mob.m_6844_(slot);
            if (!cur.m_41619_()) mob.m_8061_(slot, ItemStack.f_41583_);
        }
    }

    /**
     * Whatever the main hand holds is replaced with a new sword, unless it is already a
     * CurseReverseSwordItem. An existing sword is kept, so its stack data survives.
     */
    public static void ensureCurseSwordInMainhand(LivingEntity kevin) {
        if (!(kevin instanceof Mob mob)) return;
        ItemStack main = mob.m_21205_();
        if (!(main.m_41720_() instanceof CurseReverseSwordItem)) {
            mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.CURSE_REVERSE_SWORD.get()));
        }
    }

    /**
     * Restores the gear and the two effects without checking the boosted flag, so it also covers
     * anything lost after setup.
     */
    public static void onKevinAfterAiTick(PsychicKevinEntity kevin) {
        if (kevin.m_9236_().f_46443_) return;
        clearKevinEquipment(kevin);
        ensureCurseSwordInMainhand(kevin);
        ensureSixEyes(kevin);
        ensureInfinity(kevin);
    }

    /**
     * Entities that lack the attribute are skipped without error.
     */
    private static void setAttr(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance ai = entity.m_21051_(attribute);
        if (ai != null) ai.m_22100_(value);
    }

    // ---- 主动施放 ----

    private static void castSkill(PsychicKevinEntity kevin, double skill) {
        // 施放前朝向目标
        LivingEntity target = kevin.m_5448_();
        // Kevin turns toward the target only when it is alive; otherwise its current rotation is
        // kept.
        if (target != null && target.m_6084_()) {
            faceToward(kevin, target);
        }

        // 1) 重置计数器
        ResetCounterProcedure.execute(kevin);

        // 2) 切换待释放技能
        kevin.getPersistentData().m_128347_("skill", skill);

        // 3) 蓝拳技能附加永久的蓝拳效果
        if (skill == SKILL_BLUE_FIST) {
            // With duration -1, Blue Fist lasts until the dispel branch in onLivingTick removes
            // it.
            kevin.m_147215_(new MobEffectInstance(ModMobEffects.BLUE_FIST.get(), -1, 0, false, false, true), null);
        }

        // 4) 标记"正在施放"
        kevin.m_147215_(
                new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false),
                null);
    }

    // ---- 受击：屏蔽自身误伤，同一技能只命中一次 ----

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Checks run in this order: the self-damage guard, then the once-per-skill check, then
        // retaliation. A canceled hit returns before retargeting, so a repeated skill never
        // redirects Kevin.
        if (!(event.getEntity() instanceof PsychicKevinEntity kevin)) return;
        if (kevin.m_9236_().f_46443_) return;

        DamageSource src = event.getSource();
        if (selfDamageGuard(src, kevin)) {
            event.setCanceled(true);
            return;
        }

        // 解析命中技能：先看 direct 的 skill，再看攻击者的 skill，最后按实体类型兜底
        Entity direct = src.m_7640_();
        Entity indirect = src.m_7639_();
        // For example, a BlueEntity with no skill value resolves to 206, so later hits from Blue
        // entities are canceled after the first. An id of 0 means unknown and is never recorded.
        long skill = resolveAttackingSkill(kevin, direct, indirect);
        if (skill != 0) {
            CompoundTag tag = kevin.getPersistentData();
            // The compound may come back new and empty when the key is absent, which is why it is
            // written back after the new entry is added.
            CompoundTag recorded = tag.m_128469_(KEY_RECORDED);
            String key = "skill:" + skill;
            if (recorded.m_128471_(key)) {
                // 同一技能已命中过：取消本次伤害
                event.setCanceled(true);
                return;
            }
            // 记录该技能
            recorded.m_128379_(key, true);
            tag.m_128365_(KEY_RECORDED, recorded);
        }

        // 被攻击后仇恨锁定来伤者
        LivingEntity attacker = indirect instanceof LivingEntity li ? li
                : direct instanceof LivingEntity ld ? ld : null;
        // The indirect source is preferred over the direct one. A new attacker replaces only a
        // missing or dead target, so an ongoing fight is not interrupted.
        if (attacker != null && attacker != kevin) {
            if (kevin.m_5448_() == null || !kevin.m_5448_().m_6084_()) {
                kevin.m_6710_(attacker);
            }
        }
    }

    /**
     * 解析命中技能：依次取 direct 的 skill、攻击者（indirect，缺省为 direct）的 skill，
     * 均为 0 时按实体类型兜底。
     */
    private static long resolveAttackingSkill(PsychicKevinEntity kevin, Entity direct, Entity indirect) {
        // The direct entity's value wins. The attacker's value is read only when the attacker is
        // present and is not Kevin. Values are cast to long, so fractions are dropped.
        if (direct != null) {
            double directSkill = direct.getPersistentData().m_128459_("skill");
            if (directSkill != 0) return (long) directSkill;
        }

        Entity attacker = indirect != null ? indirect : direct;
        if (attacker == null || attacker == kevin) return resolveNamedGojoSkill(kevin, direct);

        double attackerSkill = attacker.getPersistentData().m_128459_("skill");
        if (attackerSkill != 0) return (long) attackerSkill;
        return resolveNamedGojoSkill(kevin, direct);
    }

    /**
     * 无 skill 标签时按实体类型映射技能。
     */
    private static long resolveNamedGojoSkill(PsychicKevinEntity kevin, Entity direct) {
        // BlueEntity is the only type with a fallback id, and that id is also the first pool
        // entry.
        if (direct instanceof BlueEntity) return 206;
        return 0;
    }

    /**
     * 自伤屏蔽：伤害来自 Kevin 本体或其召唤物时取消。
     */
    private static boolean selfDamageGuard(DamageSource src, PsychicKevinEntity kevin) {
        Entity direct = src.m_7640_();
        Entity indirect = src.m_7639_();
        // Kevin's UUID is compared in its string form, the same form that isOwnedSummon reads from
        // OWNER_UUID.
        String ownerKey = kevin.m_20148_().toString();

        // 源直接为 Kevin 本体
        if (direct == kevin || indirect == kevin) return true;

        // 召唤物：持有 OWNER_UUID == Kevin
        if (isOwnedSummon(direct, ownerKey) || isOwnedSummon(indirect, ownerKey)) return true;

        return false;
    }

    private static boolean isOwnedSummon(Entity entity, String ownerKey) {
        if (entity == null) return false;
        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        return !ownerUuid.isEmpty() && ownerUuid.equals(ownerKey);
    }

    /**
     * Yaw is atan2(dz, dx) minus 90 degrees. For example, a target straight along +X gives
     * atan2(0, 1) = 0, so yaw is -90.
     */
    private static void faceToward(PsychicKevinEntity kevin, LivingEntity target) {
        Vec3 eye = kevin.m_20299_(1.0F);
        Vec3 tgt = target.m_20299_(1.0F);
        Vec3 delta = tgt.m_82546_(eye);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D);
        // Pitch is negated so a higher target gives a negative pitch. When the horizontal distance
        // is at most 0.0001, the target is almost directly above or below, and pitch is set to 0.
        float pitch = horizontal > 0.0001D
                ? (float) (-Math.toDegrees(Math.atan2(delta.f_82480_, horizontal)))
                : 0.0F;
        kevin.m_146922_(yaw);
        kevin.m_146926_(pitch);
        kevin.m_5616_(yaw);
    }
}
