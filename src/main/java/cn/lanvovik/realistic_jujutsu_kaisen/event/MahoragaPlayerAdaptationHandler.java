/*
 * Tracks how often each attacking entity type has hit a player with each kind of attack. This only
 * runs while the player's active technique number is 16.0 and MahoragaRule.isComplete holds for
 * the world. The hurt handler classifies each hit as melee or technique and stores progress in the
 * player's persistent NBT under PlayerPersisted. Reaching a skill's cap cancels later hits of that
 * skill, and crossing 25/50/75/100% heals the player. The tick handler adds one point to every
 * recorded skill every 400 ticks and syncs Strength, max-health and armor bonuses from the
 * full-adaptation count. Clone and death handlers either carry the data over or wipe it, depending
 * on MahoragaRule.isRetention.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaRule;

import java.util.ArrayList;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.mcreator.jujutsucraft.entity.MeteorEntity;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 玩家魔哆啦适应系统。
 *
 * <h3>激活条件</h3>
 * 玩家术式精确等于 16.0（魔哆啦）时，所有机制才生效。
 *
 * <h3>适应机制</h3>
 * 以"敌对实体 × 技能名"为二级粒度，跟踪被攻击的进度。
 * <p>
 * 累计攻击次数（被攻击方向）：
 * ・近战（无 OWNER_UUID 的直接 LivingEntity）→ 轻击 / 重击 / 连击
 * ・远程（投射物，或通过 GetEntityFromUUIDProcedure 解析 OWNER_UUID 指向生物，
 * 或攻击者带有 skill 值）
 * → 术式名（如 "赫"、"解"）
 * <p>
 * 每 400 滴答为所有已记录的技能各增加 1 次计数。
 * 达到上限后，每次受到ta的该技能（攻击）将强行规则免疫攻击！
 * <p>
 * 每种技能达到阈值（25/50/75/100%）时：
 * ・轮盘响一声
 * ・回复最大血量的50%
 * <p>
 * 对某实体每有一项技能达到全适应，对该实体造成的伤害额外 +5%。
 * <p>
 * 全适应 bonus（hp / armor / strength）在 {@link MahoragaRule#isComplete}
 * 通过后每 tick 同步，未通过时立即清除所有修饰符。
 * </p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class MahoragaPlayerAdaptationHandler {

    /**
     * 魔哆啦的术式号。
     */
    private static final double MAHORAGA_TECHNIQUE = 16.0;

    /**
     * 轻击/重击/连击共享的累计上限。
     */
    private static final int MELEE_TARGET = 50;
    /**
     * 术式/其他攻击（投射物等）的累计上限。
     */
    private static final int CURSE_TARGET = 10;

    /**
     * 每达到门槛回复的最大血量比例（50%）。
     */
    private static final float HEAL_FRACTION = 0.5F;
    /**
     * 每次全适应加成的额外伤害比例（5%）。
     */
    private static final float PER_FULL_DAMAGE_BOOST = 0.05F;
    /**
     * hp/armor 修饰符按全适应次数线性增长：每次全适应 +20 HP / +1 护甲。
     */
    private static final double HP_PER_FULL = 20.0;
    private static final double ARMOR_PER_FULL = 1.0;

    /**
     * 门槛百分比 — bit i 对应 [0]=25%, [1]=50%, [2]=75%, [3]=100%。
     */
    private static final int[] THRESHOLD_PERCENTS = {25, 50, 75, 100};

    /**
     * 计时器周期（滴答），每个周期推进一次计数。
     */
    private static final int TIMER_TICKS = 400;

    /**
     * PlayerPersisted 顶层键
     */
    private static final String DATA_KEY = "rjjk_mah";

    /**
     * Data lives at PlayerPersisted → rjjk_mah. It holds a tick counter and an ent compound keyed
     * by entity type id. Each entry stores a display name, a skills compound of progress saved as
     * doubles, and a ths compound of threshold bitmasks saved as ints.
     */
    private static final String PP_KEY = "PlayerPersisted";
    private static final String K_TICK = "tick";
    private static final String K_ENT = "ent"; // CompoundTag: entityKey -> EntEntry
    private static final String K_NAME = "name";
    private static final String K_SKILLS = "skills"; // CompoundTag: skillName -> int
    private static final String K_THS = "ths"; // CompoundTag: skillName -> int bitmask
    /**
     * LivingHurtEvent 阶段提升后的伤害值，供 LivingDamageEvent 阶段强制还原。
     */
    private static final String ORIG_DMG_KEY = "rjjk_mah_orig_dmg";
    /**
     * 上一 tick 是否处于魔哆啦激活态；下降沿触发后清除所有魔哆啦状态。
     */
    private static final String WAS_MAH_KEY = "rjjk_mah_was_active";

    /**
     * Fixed ids let applyModifier find and replace the same max-health and armor modifiers on
     * every call, instead of adding a new one each time.
     */
    private static final UUID HP_MOD = UUID.fromString("7a6f4c11-3d20-4b3a-9f9e-000000000001");
    private static final UUID ARMOR_MOD = UUID.fromString("7a6f4c11-3d20-4b3a-9f9e-000000000002");

    /**
     * Pairs a classified skill name with the cap that applies to it: 10 for technique attacks, 50
     * for melee names.
     */
    private static final class AttackInfo {
        final String skillName;
        final int target;

        AttackInfo(String skillName, int target) {
            this.skillName = skillName;
            this.target = target;
        }
    }

    // =========================================================================
    // 受击 / 攻击
    // =========================================================================

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only server-side events are handled, so NBT edits, heals and chat messages happen on the
        // server alone.
        if (event.getEntity().m_9236_().f_46443_)
            return;
        // Both handlers run on every hurt event, victim first, so a fully adapted hit is already
        // cancelled when the boost step runs. The boost step covers the opposite case, where an
        // eligible player is the one dealing the damage.
        handleVictimAdaptation(event);
        handleAttackerBoost(event);
    }

    /**
     * 防御方逻辑：记录被各技能打中的进度。
     */
    private static void handleVictimAdaptation(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        if (!isEligible(player))
            return;
        DamageSource source = event.getSource();
        if (source == null)
            return;

        Entity direct = source.m_7640_();
        // The ultimate owner is resolved through projectile owners and OWNER_UUID links, so a hit
        // from a technique entity is credited to the living caster. Non-living sources and
        // self-inflicted damage are not tracked.
        Entity attacker = resolveUltimateOwner(direct);
        if (!(attacker instanceof LivingEntity) || attacker == player)
            return;

        AttackInfo info = classify(source);
        // Progress is keyed by entity type rather than by the individual entity, so every entity
        // of one type shares a single record.
        String entityKey = entityKey(attacker);
        String skill = info.skillName;
        int target = info.target;

        // Once a skill has reached its cap against this type, every further hit of that skill is
        // cancelled outright and its progress no longer changes.
        if (getProgress(player, entityKey, skill) >= target) {
            event.setCanceled(true);
            return;
        }

        // The compound lookups can return fresh tags that are not attached when a key is missing.
        // That is why saveMahData writes root back into PlayerPersisted, and PlayerPersisted back
        // into persistent data.
        CompoundTag root = mahData(player);
        CompoundTag ent = entTag(root, entityKey, attacker);
        CompoundTag skills = ent.m_128469_(K_SKILLS);

        // Progress is read as a double and truncated. A skill not yet seen reads as 0, so its
        // first hit records 1, and Math.min holds it at the target.
        int oldProgress = (int) skills.m_128459_(skill);
        int newProgress = Math.min(oldProgress + 1, target);
        skills.m_128347_(skill, newProgress);

        // Threshold rewards are applied to the same entry before saving, so the updated ths mask
        // goes out in this one save.
        checkThresholds(player, ent, skill, target, newProgress);
        saveMahData(player, root);

        if (newProgress <= target) {
            // Reports the new count in chat as 适应, the attacker's name, the skill, and
            // progress/target.
            player.m_5661_(Component.m_237113_(
                    "适应" + attacker.m_7755_().getString()
                            + "-" + skill + "-" + newProgress + "/" + target),
                    false);
        }
    }

    /**
     * 攻击方逻辑：按对该实体已全适应的技能数加成伤害。
     */
    private static void handleAttackerBoost(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (source == null)
            return;

        // The boost only applies when the resolved attacker is itself an eligible player. The
        // victim can be any living entity.
        Entity attacker = resolveUltimateOwner(source.m_7640_());
        if (!(attacker instanceof Player attackingPlayer))
            return;
        if (!isEligible(attackingPlayer))
            return;

        LivingEntity victim = event.getEntity();
        // The victim's type id matches the key under which the attacker recorded being hit by that
        // type, so adaptation earned against a type pays off against the same type.
        String victimKey = entityKey(victim);

        int fullCount = entityFullCount(attackingPlayer, victimKey);
        if (fullCount <= 0)
            return;

        // Each fully adapted skill against this type adds 5%. Three full skills give 1 + 0.05 × 3
        // = 1.15, turning 10 damage into 11.5.
        float boost = 1.0F + PER_FULL_DAMAGE_BOOST * fullCount;
        float boosted = event.getAmount() * boost;
        event.setAmount(boosted);
        // The boosted amount is stored on the victim only when every recorded skill for this type
        // is full. onLivingDamage then puts this amount back in place of the reduced final damage.
        if (entityAllAdapted(attackingPlayer, victimKey)) {
            victim.getPersistentData().m_128350_(ORIG_DMG_KEY, boosted);
        }
    }

    /** 在 LivingDamageEvent 阶段将伤害还原为 LivingHurtEvent 中提升后的数值（跳过护甲等减免）。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // HIGHEST priority puts this replacement ahead of damage listeners at lower priorities.
        CompoundTag data = event.getEntity().getPersistentData();
        if (!data.m_128441_(ORIG_DMG_KEY)) return;
        float orig = data.m_128457_(ORIG_DMG_KEY);
        // The key is removed before the value is applied, so it affects just this one damage
        // event.
        data.m_128473_(ORIG_DMG_KEY);
        // A stored value of zero or below is dropped rather than applied.
        if (orig > 0f) event.setAmount(orig);
    }

    // =========================================================================
    // LivingTick — 定时推进计数 + 全适应状态维护
    // =========================================================================

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        if (player.m_9236_().f_46443_)
            return;

        // The active flag is written on every active tick, so the falling edge below is noticed
        // after a switch away.
        boolean isActiveMah = isActiveTechniqueMahoraga(player);
        if (isActiveMah) {
            player.getPersistentData().m_128379_(WAS_MAH_KEY, true);

            // 世界规则未完成时：清除加成，不维护也不推进
            if (!MahoragaRule.isComplete(player.m_9236_())) {
                // While the rule is incomplete, bonuses are removed only if data exists, and
                // neither the sync nor the timer runs. Progress is frozen, not lost.
                if (hasMahData(player))
                    clearBonuses(player);
                return;
            }

            // 正常：每 tick 同步全适应 BUFF + 定时推进计数
            maintainBonuses(player);
            tickTimer(player);
            // 下降沿：玩家切换走或技能改变 → 清除魔哆啦状态
        } else if (player.getPersistentData().m_128471_(WAS_MAH_KEY)
                && hasMahData(player)) {
            // currentTechniqueNumber returns -1 when the capability cannot be read. Requiring a
            // positive number means such ticks, and technique numbers of 0 or below, keep both the
            // flag and the data.
            double active = currentTechniqueNumber(player);
            // 只要切换到魔哆啦之外的有效术式号 就清除状态
            if (active > 0) {
                player.getPersistentData().m_128379_(WAS_MAH_KEY, false);
                resetAdaptation(player);
            }
        }
    }

    // =========================================================================
    // 克隆 / 死亡
    // =========================================================================

    /**
     * 死亡重生时，若世界处于保留模式，则将魔哆啦进度复制到新玩家。
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only clones caused by death are handled.
        if (!event.isWasDeath())
            return;
        if (!MahoragaRule.isRetention(event.getEntity().m_9236_()))
            return;
        CompoundTag oldPP = event.getOriginal().getPersistentData().m_128469_(PP_KEY);
        if (!oldPP.m_128441_(DATA_KEY))
            return;
        CompoundTag newPP = event.getEntity().getPersistentData().m_128469_(PP_KEY);
        // A copy is stored so the new player does not share the tag object with the old one.
        // PlayerPersisted is then written back in case it was created fresh by the lookup.
        newPP.m_128365_(DATA_KEY, oldPP.m_128469_(DATA_KEY).m_6426_());
        event.getEntity().getPersistentData().m_128365_(PP_KEY, newPP);
        // 重置激活标记
        event.getEntity().getPersistentData().m_128379_(WAS_MAH_KEY, false);
    }

    /** 非 retention 世界 → 死亡后清除全部适应数据，返回新手状态。 */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        if (player.m_9236_().f_46443_)
            return;
        // Without retention, a dying player's data and bonuses are wiped here, and onPlayerClone
        // copies nothing either.
        if (!MahoragaRule.isRetention(player.m_9236_()))
            resetAdaptation(player);
    }

    // =========================================================================
    // 内部 — 激活判断
    // =========================================================================

    /**
     * 精确判断当前活跃术式 == 魔哆啦（16.0）。
     * 支持 SecondTechnique（双术式）。
     */
    private static boolean isActiveTechniqueMahoraga(Player player) {
        return currentTechniqueNumber(player) == MAHORAGA_TECHNIQUE;
    }

    /** 取当前活跃术式号；不可读时返回 -1。 */
    private static double currentTechniqueNumber(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) return -1;
        // With SecondTechnique set, the second slot is the one read, so 16.0 counts in whichever
        // slot is selected.
        return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
    }

    /** 双门闸：术式对 + world 状态完整 —— 任一缺失时本处理器全部静默。 */
    private static boolean isEligible(Player player) {
        return isActiveTechniqueMahoraga(player)
                && MahoragaRule.isComplete(player.m_9236_());
    }

    // =========================================================================
    // 内部 — 数据访问
    // =========================================================================

    private static CompoundTag ppTag(Player player) {
        CompoundTag pp = player.getPersistentData().m_128469_(PP_KEY);
        return pp;
    }

    private static boolean hasMahData(Player player) {
        return ppTag(player).m_128441_(DATA_KEY);
    }

    private static CompoundTag mahData(Player player) {
        CompoundTag root = ppTag(player).m_128469_(DATA_KEY);
        if (!root.m_128441_(K_ENT))
            root.m_128365_(K_ENT, new CompoundTag());
        return root;
    }

    /**
     * Writes both levels back so edits made on compounds returned by lookups persist.
     */
    private static void saveMahData(Player player, CompoundTag root) {
        CompoundTag pp = ppTag(player);
        pp.m_128365_(DATA_KEY, root);
        player.getPersistentData().m_128365_(PP_KEY, pp);
    }

    /**
     * Creates a new entry the first time a type is seen, with the attacker's display name and
     * empty skills and ths compounds. The name is fixed at creation and reused in the timer's
     * messages.
     */
    private static CompoundTag entTag(CompoundTag root, String entityKey, Entity sample) {
        CompoundTag ent = root.m_128469_(K_ENT);
        if (!ent.m_128441_(entityKey)) {
            CompoundTag e = new CompoundTag();
            e.m_128359_(K_NAME, sample != null ? sample.m_7755_().getString() : entityKey);
            e.m_128365_(K_SKILLS, new CompoundTag());
            e.m_128365_(K_THS, new CompoundTag());
            ent.m_128365_(entityKey, e);
        }
        return ent.m_128469_(entityKey);
    }

    // =========================================================================
    // 内部 — 进度
    // =========================================================================

    private static int getProgress(Player player, String entityKey, String skill) {
        CompoundTag root = mahData(player);
        // Checks that the entry exists first, so reading progress for an unknown type creates no
        // entry.
        if (!root.m_128469_(K_ENT).m_128441_(entityKey))
            return 0;
        return (int) root.m_128469_(K_ENT).m_128469_(entityKey)
                .m_128469_(K_SKILLS).m_128459_(skill);
    }

    private static int targetFor(String skill) {
        // Any name other than the three melee names, including registry paths, uses the technique
        // cap of 10.
        return isMeleeName(skill) ? MELEE_TARGET : CURSE_TARGET;
    }

    /**
     * 近战识别："轻击"/"重击"/"连击"视为近战大类（上限均为 50）。
     * 各近战名各自维护独立进度。
     */
    private static boolean isMeleeName(String skill) {
        return "轻击".equals(skill) || "重击".equals(skill) || "连击".equals(skill);
    }

    /**
     * 每个门槛检查：newProgress 首次 >= ceil(target × pct / 100) 时，
     * 回复最大血量的一半，敲一声轮盘，并记录进位掩码到 ths。
     * 同时越过多个门槛时，每个门槛独立判定，各回复一次。
     */
    private static void checkThresholds(Player player, CompoundTag ent, String skill,
                                        int target, int newProgress) {
        CompoundTag ths = ent.m_128469_(K_THS);
        // Bit i marks that THRESHOLD_PERCENTS[i] has already been rewarded for this skill. A
        // missing mask reads as 0.
        int mask = ths.m_128451_(skill);
        boolean changed = false;
        for (int i = 0; i < THRESHOLD_PERCENTS.length; i++) {
            int pct = THRESHOLD_PERCENTS[i];
            int bit = 1 << i;
            if ((mask & bit) != 0) continue;
            // Dividing by 100.0 keeps the fraction before rounding up. For target 10 the
            // thresholds are 3, 5, 8 and 10; for target 50 they are 13, 25, 38 and 50.
            int thresholdHit = (int) Math.ceil(target * pct / 100.0);
            if (newProgress >= thresholdHit) {
                mask |= bit;
                changed = true;
                // Each bit is set only once, so every threshold heals half of max health and plays
                // the sound at most once per skill and type until the data is reset.
                player.m_5634_(player.m_21233_() * HEAL_FRACTION);
                playWheelClack(player);
            }
        }
        // The mask is written only when a new bit was set.
        if (changed) ths.m_128405_(skill, mask);
    }

    /** 轮盘响 — JUJUTSUCRAFT GACON 音效，在玩家位置播放。 */
    private static void playWheelClack(Player player) {
        // Passing no excluded player means the sound also plays for the player at whose position
        // it is placed.
        player.m_9236_().m_6263_(null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                JujutsucraftModSounds.GACON.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void tickTimer(Player player) {
        CompoundTag root = mahData(player);
        // The counter rises every active, complete tick. On reaching 400 (about 20 seconds at 20
        // ticks per second) it wraps to 0 and every recorded skill gains one point.
        int tick = root.m_128451_(K_TICK) + 1;
        if (tick >= TIMER_TICKS) {
            tick = 0;
            incrementAll(player, root);
        }
        root.m_128405_(K_TICK, tick);
        saveMahData(player, root);
    }

    private static void incrementAll(Player player, CompoundTag root) {
        CompoundTag ent = root.m_128469_(K_ENT);
        // Iterates over copies of the key sets. Only skills already recorded by a hit advance, so
        // a skill that was never hit never starts counting.
        for (String entityKey : new ArrayList<>(ent.m_128431_())) {
            CompoundTag e = ent.m_128469_(entityKey);
            CompoundTag skills = e.m_128469_(K_SKILLS);
            String name = e.m_128461_(K_NAME);
            for (String skill : new ArrayList<>(skills.m_128431_())) {
                int target = targetFor(skill);
                int oldProgress = (int) skills.m_128459_(skill);
                // Skills already at cap are skipped, so their heal, sound and message are not
                // repeated.
                if (oldProgress >= target) continue;
                int newProgress = Math.min(oldProgress + 1, target);
                skills.m_128347_(skill, newProgress);
                checkThresholds(player, e, skill, target, newProgress);
                if (newProgress <= target) {
                    player.m_5661_(
                            Component.m_237113_("适应" + name + "-" + skill + "-" + newProgress + "/" + target),
                            false);
                }
            }
        }
        saveMahData(player, root);
    }

    // =========================================================================
    // 内部 — 全适应统计
    // =========================================================================

    private static int totalFullAdaptations(Player player) {
        if (!hasMahData(player)) return 0;
        int total = 0;
        CompoundTag ent = mahData(player).m_128469_(K_ENT);
        // Sums full skills over all recorded types: two types with 1 and 2 full skills give 3.
        for (String entityKey : ent.m_128431_()) {
            total += entityFullCount(player, entityKey);
        }
        return total;
    }

    private static int entityFullCount(Player player, String entityKey) {
        CompoundTag root = mahData(player);
        if (!root.m_128469_(K_ENT).m_128441_(entityKey)) return 0;
        CompoundTag skills = root.m_128469_(K_ENT).m_128469_(entityKey).m_128469_(K_SKILLS);
        int count = 0;
        for (String skill : skills.m_128431_()) {
            if (skills.m_128459_(skill) >= targetFor(skill)) count++;
        }
        return count;
    }

    private static boolean entityAllAdapted(Player player, String entityKey) {
        CompoundTag root = mahData(player);
        if (!root.m_128469_(K_ENT).m_128441_(entityKey)) return false;
        CompoundTag skills = root.m_128469_(K_ENT).m_128469_(entityKey).m_128469_(K_SKILLS);
        // An entry with no skills recorded is never treated as fully adapted.
        if (skills.m_128456_()) return false;
        for (String skill : skills.m_128431_()) {
            if (skills.m_128459_(skill) < targetFor(skill)) return false;
        }
        return true;
    }

    // =========================================================================
    // 内部 — bonus 维护
    // =========================================================================

    private static void maintainBonuses(Player player) {
        // Example: 3 full adaptations give a Strength contribution of 3, +60 max health and +3
        // armor.
        int full = totalFullAdaptations(player);

        applyAdaptationStrength(player, full);
        applyModifier(player, Attributes.f_22276_, HP_MOD, "mahoraga_adapt_hp", HP_PER_FULL * full);
        applyModifier(player, Attributes.f_22284_, ARMOR_MOD, "mahoraga_adapt_armor", ARMOR_PER_FULL * full);
    }

    private static void clearBonuses(Player player) {
        applyAdaptationStrength(player, 0);
        applyModifier(player, Attributes.f_22276_, HP_MOD, "mahoraga_adapt_hp", 0);
        applyModifier(player, Attributes.f_22284_, ARMOR_MOD, "mahoraga_adapt_armor", 0);
    }

    /** 在奖励力量等级（无则当前力量等级）之上叠加适应贡献的力量等级。 */
    private static void applyAdaptationStrength(Player player, int desiredContribution) {
        CompoundTag data = player.getPersistentData();
        String key = "rjjk_mah_str";
        int stored = data.m_128451_(key);

        // A negative reward amplifier is treated as having no reward level.
        int baseAmp = RewardManager.getRewardStrengthAmplifier(player);
        int currentAmp = getStrengthAmplifier(player);

        int targetAmp;
        if (baseAmp >= 0) {
            // 存在奖励力量等级 → 直接在其上叠加
            targetAmp = baseAmp + desiredContribution;
        } else {
            // 否则：从当前等级减去旧贡献，再加上新贡献
            targetAmp = Math.max(0, currentAmp - stored + desiredContribution);
        }

        // Skips the update when both the recorded contribution and the live amplifier already
        // match, so the per-tick call changes nothing in steady state.
        if (stored == desiredContribution && currentAmp == targetAmp) return;

        // The contribution is recorded before the effect changes, so the next call subtracts the
        // right amount.
        data.m_128405_(key, desiredContribution);
        // A target of 0 removes Strength entirely instead of leaving it at amplifier 0.
        if (targetAmp <= 0) player.m_21195_(MobEffects.f_19600_);
        else player.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, targetAmp, false, true), null);
    }

    private static int getStrengthAmplifier(Player player) {
        MobEffectInstance strength = player.m_21124_(MobEffects.f_19600_);
        // No Strength effect reads as amplifier 0.
        return strength != null ? strength.m_19564_() : 0;
    }

    // =========================================================================
    // 内部 — 重置
    // =========================================================================

    private static void resetAdaptation(Player player) {
        // Removes only the adaptation data. clearBonuses then drops the modifiers and sets the
        // stored Strength contribution to 0.
        CompoundTag pp = ppTag(player);
        pp.m_128473_(DATA_KEY);
        player.getPersistentData().m_128365_(PP_KEY, pp);
        clearBonuses(player);
    }

    // =========================================================================
    // 内部 — AttributeModifier（幂等）
    // =========================================================================

    private static void applyModifier(LivingEntity e, Attribute attr, UUID id, String name, double amount) {
        AttributeInstance inst = e.m_21051_(attr);
        if (inst == null) return;
        AttributeModifier m = inst.m_22111_(id);
        // The modifier with this id is removed first, and a new one is added only for a nonzero
        // amount. Repeated calls therefore replace it rather than stack, and an amount of 0 just
        // removes it.
        if (m != null) inst.m_22127_(id);
        if (amount != 0) inst.m_22125_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    // =========================================================================
    // 内部 — 伤害归类
    // =========================================================================

    /**
     * 返回该伤害的 (skillName, target) 分类：
     * ・远程（投射物 / 归属者不是直接来源 / 归属者带有 skill 值）
     * → skillName 为术式名（"赫" / "苍" / "茈" / 实体 path / 自定义名）， target=CURSE
     * ・其余视为近战
     * → skillName 为近战具体名（"轻击" / "重击" / "连击"），target=MELEE
     */
    private static AttackInfo classify(DamageSource source) {
        Entity direct = source.m_7640_();
        Entity owner = resolveUltimateOwner(direct);

        boolean isCurse = false;
        // A hit counts as a technique if the direct source is a projectile, if owner resolution
        // reached a different entity, or if the owner's persistent skill value is nonzero.
        // Anything else is melee, named from the owner's Damage value.
        if (direct instanceof Projectile) isCurse = true;
        else if (owner != null && owner != direct) isCurse = true;
        else if (owner != null && owner.getPersistentData().m_128459_("skill") != 0) isCurse = true;

        return isCurse
                ? new AttackInfo(techniqueName(direct, owner), CURSE_TARGET)
                : new AttackInfo(meleeName(owner), MELEE_TARGET);
    }

    /**
     * 按攻击者的 Damage 值识别为具体近战动作名。
     * Damage ≥ 24 → 连击；≥ 9 → 重击；否则 → 轻击。
     */
    private static String meleeName(Entity owner) {
        // Example: Damage 10 is at least 9 but below 24, giving 重击. A missing value reads 0 and
        // gives 轻击.
        double damage = owner != null ? owner.getPersistentData().m_128459_("Damage") : 0;
        if (damage >= 24) return "连击";
        if (damage >= 9)  return "重击";
        return "轻击";
    }

    /**
     * 推导远程技能名。优先按 entity 类型查 JJK 内建技能名（"赫"/"苍"/"茈" 等），
     * 其次按 owner 的 skill 数字码映射（解=105/捌=106/開=107/苍=206/赫=207/茈=215），
     * 兜底用投射物的 entity registry path（即英文名）、"术式"。
     */
    private static String techniqueName(Entity direct, Entity owner) {
        // The entity class is checked before the owner's skill code, so a RedEntity hit is 赫
        // whatever the owner's skill value.
        if (direct instanceof BlueEntity) return "苍";
        if (direct instanceof RedEntity) return "赫";
        if (direct instanceof PurpleEntity) return "茈";
        if (direct instanceof ProjectileSlashEntity) return "解";
        if (direct instanceof FlameArrowEntity) return "開";
        if (direct instanceof MeteorEntity) return "陨";

        if (owner != null) {
            double skill = owner.getPersistentData().m_128459_("skill");
            String bySkill = skillNameByNumber(skill);
            if (bySkill != null) return bySkill;
        }

        if (direct != null) {
            // Direct entities not listed above, with no mapped skill code, fall back to the path
            // part of their type's registry id. 术式 is used only when there is no direct entity or
            // no key.
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            if (key != null) return key.m_135815_();
        }
        return "术式";
    }

    /** JJK 内部技能数字码 → 显示名；未覆盖的返回 null。 */
    private static String skillNameByNumber(double skill) {
        if (skill == 105) return "解";
        if (skill == 106) return "捌";
        if (skill == 107) return "開";
        if (skill == 206) return "苍";
        if (skill == 207) return "赫";
        if (skill == 215) return "茈";
        return null;
    }

    // =========================================================================
    // 内部 — 实体 key 策略
    // =========================================================================

    private static String entityKey(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Uses the full registry id, such as minecraft:zombie, and falls back to the type's string
        // form.
        return key != null ? key.toString() : entity.m_6095_().toString();
    }

    // =========================================================================
    // OWNER_UUID 解析 — 沿 owner 链向上追溯到真实攻击者
    // =========================================================================

    private static Entity resolveUltimateOwner(Entity direct) {
        if (direct == null) return null;
        // 若直接攻击者是投射物且其归属者是生物，先取出归属者作为起点
        Entity current = direct;
        // A projectile's living owner is taken first, so an arrow resolves to its shooter before
        // any OWNER_UUID lookup.
        if (current instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity) {
            current = proj.m_19749_();
        }
        // 沿 owner UUID 链向上解析，最多 4 层
        for (int i = 0; i < 4; i++) {
            String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) break;
            Entity owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(), ownerUuid);
            if (!(owner instanceof LivingEntity) || owner == current) break;
            current = owner;
        }
        // Returns the last entity reached, which is the direct entity when no link applies and can
        // be non-living.
        return current;
    }
}
