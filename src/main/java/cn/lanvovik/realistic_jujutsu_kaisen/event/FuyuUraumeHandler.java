/*
 * Runs ice techniques for the companion entity and for players who have unlocked the winter skill,
 * driven by per-tick living events and by keys in each entity's persistent NBT data. Each server
 * tick first checks the icefall timeout. A companion then gets its follow range, automatic domain
 * and skill AI. Players get the toggled ice blade rain, and ice spears get the icefall health
 * buff. Other code calls in through the public hooks for wheel slot cycling, skill dispatch,
 * damage and range scaling, hit effects and domain end. The shared state is the "skill" double: AI
 * and wheel set it, and dispatch consumes it and resets it to 0 while removing the cursed
 * technique effect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.FuyuUraumeEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.IceSpear2Entity;
import net.mcreator.jujutsucraft.entity.IceSpearEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.mcreator.jujutsucraft.procedures.ParticleGeneratorCircleProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 冬晓平（里梅）冰系技能实现：伴随 AI、千竹汐(skill=2425)、冰战雨(skill=2426)、
 * 冰锥强化以及技能轮槽位切换。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class FuyuUraumeHandler {

    /**
     * Holds only static handlers and helpers, so there is never an instance.
     */
    private FuyuUraumeHandler() {
    }

    /* ---------------- 技能码 / 数值常量 ---------------- */

    private static final double SKILL_ICE_SLAM = 2406.0;          // 冰砸：命中眩晕
    /**
     * Compared with the player's technique fields; whole-number doubles, so exact equality is
     * reliable.
     */
    private static final double URAUME_TECHNIQUE = 24.0;          // 里梅术式编号
    public static final double SKILL_ICE_SPEAR = 2405.0;          // 凝怨氷：冰锥
    public static final double SKILL_ICEFALL = 2409.0;             // 冰落
    public static final double SKILL_THOUSAND_MILE_ICE = 2425.0;   // 千竹汐
    public static final double SKILL_ICE_BLADE_RAIN = 2426.0;     // 冰战雨：开关技
    /**
     * The only wheel slot that setSlot reports as passive to the technique procedure.
     */
    private static final double WHEEL_SLOT_ICE_BLADE_RAIN = 26.0; // 冰战雨所在技能轮槽位
    public static final double SKILL_DOMAIN = 2420.0;             // 领域展开

    /**
     * Reapplied to the companion's follow range base value on every tick whenever it differs.
     */
    private static final double FOLLOW_RANGE = 150.0;

    private static final double ICE_RAIN_RADIUS = 50.0;        // 冰战雨半径
    private static final double ICE_RAIN_COST_PER_SECOND = 100.0;
    /**
     * Tick counts assume 20 ticks per second, so 30 random spears fall every 2 seconds.
     */
    private static final int ICE_RAIN_RANDOM_EVERY = 40;       // 随机降落冰锥间隔（t）
    private static final int ICE_RAIN_RANDOM_COUNT = 30;
    /**
     * Five aimed spears per second; ticks that are multiples of 40 run both the random and the
     * aimed volleys.
     */
    private static final int ICE_RAIN_AIMED_EVERY = 20;        // 定向（有敌人）间隔（t）
    private static final int ICE_RAIN_AIMED_COUNT = 5;
    /**
     * Only sets the height of the particle band; falling spears start 30 blocks above the caster
     * instead.
     */
    private static final double ICE_RAIN_SKY_HEIGHT = 60.0;

    /**
     * Used only by the companion AI: this many consecutive ticks without a live target (4 seconds)
     * turns its rain off.
     */
    private static final int RAIN_AGGRO_CLOSE_TICKS = 80;      // 失去目标多久后收起冰战雨
    private static final int RAIN_CD_TICKS = 200;              // 冰战雨冷却
    private static final int THOUSAND_CD_TICKS = 400;          // 千竹汐冷却（伴随 AI）

    /**
     * The rain flag is read for both players and companions; the rain tick counter restarts at 0
     * each time the rain is switched on.
     */
    private static final String RAIN_ACTIVE_KEY = "rjjk_ice_blade_rain";
    private static final String RAIN_TICK_KEY = "rjjk_ice_blade_rain_tick";
    private static final String RAIN_AGGRO_LOST_KEY = "rjjk_ice_blade_rain_aggro_lost";
    private static final String RAIN_CD_KEY = "rjjk_ice_blade_rain_cd";
    private static final String THOUSAND_CD_KEY = "rjjk_thousand_mile_ice_cd";
    /**
     * Set on spear entities: the checked flag makes scaleIceDamage choose a multiplier only once
     * per spear, and the multiplier key holds the chosen factor.
     */
    private static final String ICE_DMG_MULT_KEY = "rjjk_ice_dmg_mult";
    private static final String ICE_DMG_CHECKED_KEY = "rjjk_ice_dmg_checked";
    /**
     * Spear-side flag so the icefall health buff is applied at most once.
     */
    private static final String ICE99_BUFFED_KEY = "rjjk_winter99_buffed";
    private static final String ICEFALL_STUCK_KEY = "rjjk_icefall_stuck";
    /**
     * The counter must exceed this, so the forced stop happens on the 101st consecutive icefall
     * tick.
     */
    private static final int ICEFALL_STUCK_LIMIT = 100;

    /**
     * Stored as a double in NBT; 1200 ticks is one minute between automatic domains.
     */
    private static final String DOMAIN_COOLDOWN_KEY = "rjjk_fuyu_domain_cd";
    private static final int DOMAIN_TRIGGER_INTERVAL = 1200;

    /* ---------------- 伴随 AI（每 tick） ---------------- */

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Everything below runs only on the server side; client-side ticks return immediately.
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // Runs for every living entity before the type branches, so companions and players both
        // get the icefall timeout.
        tickIcefallTimeout(entity);
        if (entity instanceof FuyuUraumeEntity uraume) {
            // 锁定跟随距离
            AttributeInstance follow = entity.m_21051_(Attributes.f_22277_);
            // Only writes the base value when it differs, so a normal tick does no attribute
            // update.
            if (follow != null && follow.m_22115_() != FOLLOW_RANGE) {
                follow.m_22100_(FOLLOW_RANGE);
            }
            // Runs before the AI: if a domain is started here, "skill" becomes nonzero and
            // tickFuyuAI casts nothing this tick.
            maybeCastDomain(uraume);
            tickFuyuAI(uraume);
            // Companions stop here and never reach the player rain branch or the spear buff.
            return;
        }
        // 玩家冰战雨 tick
        if (entity instanceof Player player && player.getPersistentData().m_128471_(RAIN_ACTIVE_KEY)) {
            // A player whose technique changed away from Uraume does not keep the rain running.
            if (hasUraumeTechnique(player)) {
                tickIceBladeRain(player);
                return;
            }
            // 失去里梅术式后强制收起冰战雨
            player.getPersistentData().m_128379_(RAIN_ACTIVE_KEY, false);
            player.getPersistentData().m_128405_(RAIN_AGGRO_LOST_KEY, 0);
        }
        // 冰落冰锥强化
        maybeBuffWinterUraume9Spear(entity);
    }

    /** 冰落超时：skill=2409 持续超过 100 tick 时强制收回术式。 */
    private static void tickIcefallTimeout(LivingEntity caster) {
        // A missing counter reads as 0, so the first icefall tick stores 1. Any tick whose skill
        // is not icefall deletes the counter, so only consecutive icefall ticks count.
        CompoundTag data = caster.getPersistentData();
        if (data.m_128459_("skill") != SKILL_ICEFALL) {
            if (data.m_128441_(ICEFALL_STUCK_KEY)) {
                data.m_128473_(ICEFALL_STUCK_KEY);
            }
            return;
        }
        // A non-winter caster using icefall is left alone, and any leftover counter keeps its
        // value.
        if (!isWinterCaster(caster)) {
            return;
        }
        int stuck = data.m_128451_(ICEFALL_STUCK_KEY) + 1;
        // On the 101st tick: clear the counter, zero skill, cnt1 and cnt5, remove the cursed
        // technique effect and tell a player on the action bar.
        if (stuck > ICEFALL_STUCK_LIMIT) {
            data.m_128473_(ICEFALL_STUCK_KEY);
            data.m_128347_("skill", 0.0);
            data.m_128347_("cnt1", 0.0);
            data.m_128347_("cnt5", 0.0);
            caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            if (caster instanceof Player player) {
                player.m_5661_(Component.m_237113_("\u00a7b\u51b0\u843d\u8d85\u65f6\u4e2d\u65ad\u3002"), true);
            }
        } else {
            data.m_128405_(ICEFALL_STUCK_KEY, stuck);
        }
    }

    /* ---------------- 伴随领域自动展开 ---------------- */

    private static void maybeCastDomain(FuyuUraumeEntity uraume) {
        // Only a living companion in a server level can auto-cast a domain.
        if (!uraume.m_6084_() || !(uraume.m_9236_() instanceof ServerLevel)) {
            return;
        }
        CompoundTag data = uraume.getPersistentData();
        // 领域冷却递减
        if (data.m_128459_(DOMAIN_COOLDOWN_KEY) > 0) {
            data.m_128347_(DOMAIN_COOLDOWN_KEY, data.m_128459_(DOMAIN_COOLDOWN_KEY) - 1);
        }
        // 术式执行期间不展开领域
        if (data.m_128459_("skill") != 0) {
            return;
        }
        // 已展开领域或处于不稳定状态时不重复展开
        if (uraume.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || uraume.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
            return;
        }
        // 领域冷却中
        if (data.m_128459_(DOMAIN_COOLDOWN_KEY) > 0) {
            return;
        }
        LivingEntity target = uraume.m_5448_();
        if (target == null || !target.m_6084_()) {
            return;
        }
        // && binds tighter than ||, so this is true either when neutralized with no allied domain
        // nearby, or when the target itself has a domain up.
        boolean clash = uraume.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())
                && !hasAlliedDomainNearby(uraume)
                || target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Desperate means health at or below half of max while within 30 blocks of the target,
        // e.g. at most 50 of 100 with the target 20 blocks away.
        boolean desperate = uraume.m_21223_() <= uraume.m_21233_() * 0.5F && uraume.m_20270_(target) <= 30.0;
        if (!clash && !desperate) {
            return;
        }
        int intervalTicks = DOMAIN_TRIGGER_INTERVAL;
        // Cooldown is set at trigger time, so the next automatic domain is at least 1200 ticks
        // later.
        data.m_128347_(DOMAIN_COOLDOWN_KEY, intervalTicks);
        // The domain skill code is left for other code to run; the cursed technique effect marks
        // the cast.
        data.m_128347_("skill", SKILL_DOMAIN);
        addCursedTechnique(uraume);
    }

    /** 附近 40 格内是否有同阵营（friend_num 相同）的实体已展开领域。 */
    private static boolean hasAlliedDomainNearby(LivingEntity self) {
        // A friend_num of 0 counts as no faction, so no ally can be found.
        double friendNum = self.getPersistentData().m_128459_("friend_num");
        if (friendNum == 0 || !(self.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        // Searches a box grown by 40 blocks on each axis, not a sphere, and skips the companion
        // itself.
        return !self.m_9236_().m_6443_(LivingEntity.class, self.m_20191_().m_82400_(40.0),
                o -> o != self
                        && o.getPersistentData().m_128459_("friend_num") == friendNum
                        && o.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())).isEmpty();
    }

    /** 伴随主动技决策：冰战雨冷却结束时开启冰战雨，否则有概率释放千竹汐。 */
    private static void tickFuyuAI(FuyuUraumeEntity uraume) {
        // The rain flag is handled first, so an active rain keeps firing on ticks when no new
        // skill may start.
        CompoundTag data = uraume.getPersistentData();
        LivingEntity target = uraume.m_5448_();
        boolean hasTarget = target != null && target.m_6084_();
        // 冰战雨仇恨检测
        if (data.m_128471_(RAIN_ACTIVE_KEY)) {
            if (hasTarget) {
                data.m_128405_(RAIN_AGGRO_LOST_KEY, 0);
            } else {
                // Counts ticks without a live target; any tick with a target resets it to 0.
                int lost = data.m_128451_(RAIN_AGGRO_LOST_KEY) + 1;
                data.m_128405_(RAIN_AGGRO_LOST_KEY, lost);
                if (lost >= RAIN_AGGRO_CLOSE_TICKS) {
                    data.m_128379_(RAIN_ACTIVE_KEY, false);
                    data.m_128405_(RAIN_AGGRO_LOST_KEY, 0);
                }
            }
            // Checked again so the tick that turns the rain off does not fire it.
            if (data.m_128471_(RAIN_ACTIVE_KEY)) {
                tickIceBladeRain(uraume);
            }
        }
        // 技能冷却递减
        decrementCounter(data, RAIN_CD_KEY);
        decrementCounter(data, THOUSAND_CD_KEY);
        // No new cast while a skill is running or without a live target.
        if (data.m_128459_("skill") != 0 || !hasTarget) {
            return;
        }
        // Rain takes priority over the thousand-mile ice: once it is off and its cooldown is at 0,
        // the next free tick requests the rain toggle and restarts the 200-tick cooldown.
        if (!data.m_128471_(RAIN_ACTIVE_KEY) && data.m_128451_(RAIN_CD_KEY) <= 0) {
            data.m_128405_(RAIN_CD_KEY, RAIN_CD_TICKS);
            data.m_128347_("skill", SKILL_ICE_BLADE_RAIN);
            addCursedTechnique(uraume);
            return;
        }
        // Each eligible tick has a 20% chance, so after the 400-tick cooldown the cast usually
        // comes within a few seconds.
        if (data.m_128451_(THOUSAND_CD_KEY) <= 0 && uraume.m_217043_().m_188501_() < 0.2f) {
            data.m_128405_(THOUSAND_CD_KEY, THOUSAND_CD_TICKS);
            data.m_128347_("skill", SKILL_THOUSAND_MILE_ICE);
            addCursedTechnique(uraume);
        }
    }

    /**
     * The effect has an effectively unlimited duration; reset or the icefall timeout removes it.
     */
    private static void addCursedTechnique(LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false));
    }

    /**
     * Never goes below 0; a missing key reads 0 and stays absent.
     */
    private static void decrementCounter(CompoundTag data, String key) {
        int v = data.m_128451_(key);
        if (v > 0) {
            data.m_128405_(key, v - 1);
        }
    }

    /* ---------------- 技能轮槽位（不潜行向前 / 潜行向后） ---------------- */

    // 技能轮槽位：0,1,2=普攻 | 5,6,8,9,20=里梅原有术式 | 25=千竹汐 | 26=冰战雨（开关）
    private static final double[] SLOTS = {0, 1, 2, 5, 6, 8, 9, 20, 25, 26};
    /**
     * SLOTS, NAMES and COSTS are matched by index, so all three must keep the same length and
     * order, e.g. slot 25 is at index 8 with cost 600.
     */
    private static final String[] NAMES = {"jujutsu.technique.attack1", "jujutsu.technique.attack2", "jujutsu.technique.attack3",
            "jujutsu.technique.uraume_5", "jujutsu.technique.uraume_6", "jujutsu.technique.uraume_8", "jujutsu.technique.uraume_9",
            "jujutsu.technique.uraume_20", "jujutsu.technique.rjjk_thousand_mile_ice", "jujutsu.technique.rjjk_ice_blade_rain"};
    private static final double[] COSTS = {0, 0, 0, 300, 400, 500, 800, 1250, 600, 0};

    /**
     * Without sneaking the cycle is 2→26→5→6→8→9→25→20→2, and sneaking walks it backwards. Slots
     * outside the cycle, such as 0 and 1, return -1 so handleWheel declines them.
     */
    private static double nextUraumeSlot(double cur, boolean sneak) {
        if (!sneak) {
            if (cur == 2) return 26;
            if (cur == 26) return 5;
            if (cur == 5) return 6;
            if (cur == 6) return 8;
            if (cur == 8) return 9;
            if (cur == 9) return 25;
            if (cur == 25) return 20;
            if (cur == 20) return 2;
            return -1;
        }
        if (cur == 2) return 20;
        if (cur == 20) return 25;
        if (cur == 25) return 9;
        if (cur == 9) return 8;
        if (cur == 8) return 6;
        if (cur == 6) return 5;
        if (cur == 5) return 26;
        if (cur == 26) return 2;
        return -1;
    }

    /**
     * 玩家滚轮切换里梅术式槽位；需已解锁冬之到来且当前术式为里梅术式。
     * 返回 {@code true} 表示已处理。
     */
    public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
        // Only server-side players with loaded variables qualify; false lets the caller use its
        // default handling.
        if (!(player instanceof ServerPlayer) || vars == null) {
            return false;
        }
        if (!SkillUnlockHandler.isWinterArrivalUnlocked(player)) {
            return false;
        }
        // SecondTechnique selects which technique field is active; only Uraume's technique is
        // handled here.
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != URAUME_TECHNIQUE) {
            return false;
        }
        double cur = vars.PlayerSelectCurseTechnique;
        // When changing is allowed, the wheel steps to the next slot; example: slot 9 without
        // sneaking goes to 25.
        if (!vars.noChangeTechnique) {
            double target = nextUraumeSlot(cur, player.m_6144_());
            if (target < 0) {
                return false;
            }
            return setSlot(player, tech, target);
        }
        // When changing is locked, slots 25 and 26 are reapplied unchanged so their name and cost
        // are still set by this handler.
        if (cur == 25 || cur == 26) {
            return setSlot(player, tech, cur);
        }
        return false;
    }

    private static boolean setSlot(Player player, double tech, double slot) {
        // Linear search of SLOTS; a slot not in the table returns false without calling the
        // procedure.
        int idx = -1;
        for (int i = 0; i < SLOTS.length; i++) {
            if (SLOTS[i] == slot) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            return false;
        }
        // The displayed name comes from the translation key at the same index.
        String name = Component.m_237115_(NAMES[idx]).getString();
        boolean passive = slot == WHEEL_SLOT_ICE_BLADE_RAIN;
        TechniqueDecideProcedure.execute(player, passive, false, COSTS[idx], tech, slot, name);
        return true;
    }

    /* ---------------- 千竹汐 / 冰战雨 分发 ---------------- */

    /**
     * 按 {@code skill} 分发千竹汐或冰战雨。
     * 返回 {@code true} 表示该技能码已由此处处理。
     */
    public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Returns false for any other skill code, so the caller keeps its own handling for those.
        if (entity == null) {
            return false;
        }
        double skill = entity.getPersistentData().m_128459_("skill");
        if (skill != SKILL_THOUSAND_MILE_ICE && skill != SKILL_ICE_BLADE_RAIN) {
            return false;
        }
        // An entity without access has the skill cleared but still gets true, so no other handler
        // runs it.
        if (!isAllowed(entity)) {
            reset(entity);
            return true;
        }
        if (skill == SKILL_THOUSAND_MILE_ICE) {
            // Each call advances the skill by one step; "skill" stays 2425 and the effect stays on
            // until the cast reports it is finished.
            if (castThousandMileIce(world, x, y, z, entity)) {
                reset(entity);
            }
            return true;
        }
        // 冰战雨：切换开关
        toggleIceBladeRain(entity);
        reset(entity);
        return true;
    }

    /** 千竹汐/冰战雨仅限伴随实体或已解锁冬之到来的玩家。 */
    private static boolean isAllowed(Entity entity) {
        // Players need the winter unlock; among non-players only the companion qualifies.
        if (entity instanceof Player player) {
            return SkillUnlockHandler.isWinterArrivalUnlocked(player);
        }
        return entity instanceof FuyuUraumeEntity;
    }

    private static void reset(Entity entity) {
        // Only the skill code and the effect are cleared here; the cnt counters keep their values.
        entity.getPersistentData().m_128347_("skill", 0.0);
        if (entity instanceof LivingEntity living) {
            living.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
    }

    /**
     * 千竹汐(2425)：前 10 tick 蓄力，之后每 tick 进行范围攻击并冰封地形；
     * 返回 {@code true} 表示技能结束。
     */
    private static boolean castThousandMileIce(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Outside a server level the cast ends at once.
        if (!(world instanceof ServerLevel level)) {
            return true;
        }
        CompoundTag d = entity.getPersistentData();
        // 推进计时
        d.m_128347_("cnt1", d.m_128459_("cnt1") + 1);
        d.m_128347_("cnt9", d.m_128459_("cnt9") + 1);
        double cnt1 = d.m_128459_("cnt1");
        double cnt2 = d.m_128459_("cnt2");
        double cnt6 = d.m_128459_("cnt6");
        // 施法期间减速并标记攻击中
        if (entity instanceof LivingEntity lm) {
            lm.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2, 5, false, false));
            lm.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ATTACKING.get(), 2, 1, false, false));
        }
        double r = Math.max(ReturnEntitySizeProcedure.execute(entity), 0.1);
        double xPos = entity.m_20185_();
        double yPos = entity.m_20186_();
        double zPos = entity.m_20189_();
        // Plays the animation every 5 calls: cnt9 = 1, 6, 11, and so on.
        if (d.m_128459_("cnt9") % 5 == 1) {
            PlayAnimationProcedure.execute(world, entity);
        }
        // Charge phase: cnt1 from 1 to 10 returns false, so the skill keeps running.
        if (cnt1 <= 10) {
            if (entity instanceof LivingEntity lm) {
                lm.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2, 9, false, false));
                lm.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                        (int) d.m_128459_("COOLDOWN_TICKS"), 0, false, false));
            }
            // A mob with a target never holds the charge key.
            if (entity instanceof Mob mob && mob.m_5448_() != null) {
                d.m_128379_("PRESS_Z", false);
            }
            // Holding the key caps cnt1 at 9, so the charge phase lasts as long as the key is
            // held; the local cnt1 still holds this tick's value.
            if (d.m_128471_("PRESS_Z")) {
                d.m_128347_("cnt1", Math.min(cnt1, 9));
            }
            // From cnt1 = 4, cnt6 grows by 0.1 per tick. At 5 or more it snaps to 5, and cnt7 lets
            // a zero-power explosion and particle burst happen once. Without holding, ticks 4–10
            // add only 0.7.
            if (cnt1 >= 4) {
                if (!(cnt6 < 5)) {
                    d.m_128347_("cnt6", 5);
                    if (!(d.m_128459_("cnt7") != 0)) {
                        d.m_128347_("cnt7", 1);
                        level.m_254849_(null, xPos, yPos, zPos, 0f, Level.ExplosionInteraction.NONE);
                        level.m_8767_(ParticleTypes.f_123796_, xPos, yPos, zPos, (int) (20 * r), 0.5 * r, 0.5 * r, 0.5 * r, 0.5);
                    }
                } else {
                    d.m_128347_("cnt6", cnt6 + 0.1);
                }
                if (d.m_128459_("cnt6") >= 5) {
                    level.m_8767_(ParticleTypes.f_123796_, xPos, yPos, zPos, (int) (4 * r), 0.5 * r, 0.5 * r, 0.5 * r, 0.5);
                }
            }
            // The particle type switches once the charge is full.
            if (d.m_128459_("cnt6") >= 5) {
                level.m_8767_(ParticleTypes.f_123808_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(),
                        (int) (2 * r), entity.m_20205_() * 0.5, entity.m_20206_() * 0.5, entity.m_20205_() * 0.5, 0);
            } else {
                level.m_8767_(ParticleTypes.f_123797_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(),
                        (int) (2 * r), entity.m_20205_() * 0.5, entity.m_20206_() * 0.5, entity.m_20205_() * 0.5, 0);
            }
            level.m_8767_(ParticleTypes.f_123796_, xPos, yPos, zPos, (int) (4 * r), 0.5 * r, 0, 0.5 * r, 0.5);
            level.m_8767_(jujutsuIceParticle(), xPos, yPos, zPos, (int) (4 * r), 0.5 * r, 0, 0.5 * r, 0.5);
            return false;
        }
        // ================= 释放期 =================
        d.m_128347_("cnt2", cnt2 + 1);
        cnt2 = d.m_128459_("cnt2");
        double cnt6Now = d.m_128459_("cnt6");
        // Worked values: cnt6 = 0.7 gives 1.07, full charge 5 gives 1.5.
        double powerMult = 1 + cnt6Now * 0.1; // 蓄力越满威力越高
        if (cnt2 == 1) {
            playJujutsuSound(level, xPos, yPos, zPos, "jujutsucraft:ice_generate", (float) (1 * powerMult), 1);
        }
        level.m_8767_(ParticleTypes.f_123796_, xPos, yPos, zPos, (int) (12 * r * powerMult), 0.5 * r, 0.5 * r, 0.5 * r, 1 * powerMult);
        level.m_8767_(jujutsuIceParticle(), xPos, yPos, zPos, (int) (12 * r * powerMult), 0.5 * r, 0.5 * r, 0.5 * r, 1 * powerMult);
        double oldCnt6 = cnt6Now;
        // Damage goes through DamageFixProcedure first. rangeFix is the square root of the
        // adjusted value over 20, so if the adjusted damage were 80, the ranges below would
        // double.
        d.m_128347_("Damage", (20 + cnt2 * 0.1) * powerMult);
        DamageFixProcedure.execute(entity);
        double rangeFix = Math.sqrt(Math.max(d.m_128459_("Damage"), 0) / 20.0);
        d.m_128347_("cnt6", cnt6Now + 5); // 临时抬高 cnt6，范围攻击后还原
        // The attack itself uses doubled damage; Range grows by 2 per release tick up to 16, times
        // rangeFix, e.g. cnt2 = 3 gives 6 × rangeFix.
        d.m_128347_("Damage", 2 * (18 + cnt2 * 0.1) * powerMult);
        d.m_128347_("Range", Math.min(16.0, cnt2 * 2) * rangeFix);
        d.m_128347_("knockback", 0.1 * powerMult);
        d.m_128347_("effect", 12.0);
        d.m_128379_("ignore", true);
        RangeAttackProcedure.execute(world, xPos, yPos, zPos, entity);
        d.m_128347_("cnt6", oldCnt6); // 还原 cnt6
        // 方块破坏参数
        int strengthAmp = 0;
        // The Strength effect's amplifier feeds terrain damage and the side spears; without the
        // effect it stays 0.
        if (entity instanceof LivingEntity lm && lm.m_21023_(MobEffects.f_19600_)) {
            MobEffectInstance se = lm.m_21124_(MobEffects.f_19600_);
            if (se != null) {
                strengthAmp = se.m_19564_();
            }
        }
        double strength = Math.min(strengthAmp, 50) * powerMult;
        double rootDamage = Math.sqrt(Math.max(d.m_128459_("Damage"), 0));
        // Damage here is whatever the range attack left in the key. Worked example: amplifier 8
        // with powerMult 1 gives 0.6, and a Damage of 36 gives max(1.5, 1), so BlockDamage = 0.9.
        d.m_128347_("BlockDamage", (0.1 + strength / 16.0) * Math.max(rootDamage * 0.25, 1));
        d.m_128347_("BlockRange", Math.min(8.0, cnt2 * 1) * rangeFix);
        // 范围内地形冰封并清除掉落物
        freezeTerrainToPackedIce(level, xPos, yPos, zPos, d.m_128459_("Range"));
        clearDrops(level, xPos, yPos, zPos, d.m_128459_("Range"));
        // 力量等级 > 9 时在两侧生成冰锥，每次旋转 22.5°
        double range = Math.min(8.0, cnt2 * 0.75 + 2) * rangeFix;
        double numWidth = 0.5 + cnt2 * 0.1;
        double numHeight = 0.5 + cnt2 * 0.1;
        // Side spears appear only with a Strength amplifier above 9; their health is (30 +
        // 8·amplifier) × powerMult.
        if (strengthAmp > 9) {
            double hp = (30 + strengthAmp * 8) * powerMult;
            // The base angle turns 22.5° per release tick. Adding 180° before each side puts the
            // first spear at base+180° and the second back at base, so they always face each other
            // across the caster.
            double angle = Math.toRadians(entity.m_146908_() + (cnt2 - 1) * 22.5);
            for (int side = 0; side < 2; side++) {
                angle += Math.toRadians(180.0);
                double sx = entity.m_20185_() + Math.sin(angle) * range;
                double sy = entity.m_20186_();
                double sz = entity.m_20189_() + Math.cos(angle) * range;
                boolean found = false;
                // Steps up to 6·range blocks upward for the first height where the block test
                // fails at the point but passes just below, i.e. a standing spot. If none is
                // found, it searches downward from the caster's feet.
                for (int i = 0, steps = (int) (6 * range); i < steps; i++) {
                    if (!level.m_8055_(BlockPos.m_274561_(sx, sy, sz)).m_60815_()
                            && level.m_8055_(BlockPos.m_274561_(sx, sy - 1, sz)).m_60815_()) {
                        found = true;
                        break;
                    }
                    sy++;
                }
                if (!found) {
                    sy = entity.m_20186_();
                    for (int i = 0, steps = (int) (6 * range); i < steps; i++) {
                        if (!level.m_8055_(BlockPos.m_274561_(sx, sy, sz)).m_60815_()
                                && level.m_8055_(BlockPos.m_274561_(sx, sy - 1, sz)).m_60815_()) {
                            found = true;
                            break;
                        }
                        sy--;
                    }
                }
                // Spawns even if neither search found a spot, at the last height tried.
                spawnIceAgeSpear(level, entity, sx, sy, sz, hp, Math.max((numWidth + numHeight) * 0.75, 0.5));
            }
        }
        // 地面冰粒子环
        ParticleGeneratorCircleProcedure.execute(world, 18 * r, 90, 1 * r, 2 * r, 4, entity.m_20185_(), entity.m_20185_(),
                entity.m_20186_(), entity.m_20186_() + Math.random() * 0.5 * r, 0, entity.m_20189_(), entity.m_20189_(), jujutsuIceParticleId());
        // Ends after the ninth release tick (cnt2 > 8); dispatch then resets the skill.
        return cnt2 > 8;
    }

    private static SimpleParticleType jujutsuIceParticle() {
        return JujutsucraftModParticleTypes.PARTICLE_ICE.get();
    }

    private static String jujutsuIceParticleId() {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(jujutsuIceParticle());
        // Falls back to a fixed id when the registry has no key for the particle.
        return id != null ? id.toString() : "jujutsucraft:particle_ice";
    }

    private static void playJujutsuSound(ServerLevel level, double x, double y, double z, String soundId, float volume,
                                    float pitch) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(soundId));
        // An unknown sound id plays nothing.
        if (sound != null) {
            level.m_5594_(null, BlockPos.m_274561_(x, y, z), sound, SoundSource.NEUTRAL, volume, pitch);
        }
    }

    /**
     * 在指定位置生成一根竖立的冰锥（ICE_SPEAR_2，Pitch=-90），设置尺寸与血量并关闭 AI。
     */
    private static void spawnIceAgeSpear(ServerLevel level, Entity owner, double sx, double sy, double sz, double hp, double size) {
        // Summoned at the block position; a null result skips the spear. Pitch -90 and matching
        // old rotation make it stand upright from its first frame.
        Entity spear = (JujutsucraftModEntities.ICE_SPEAR_2.get()).m_20592_(level, (ItemStack) null, null,
                BlockPos.m_274561_(sx, sy, sz), MobSpawnType.MOB_SUMMONED, false, false);
        if (spear == null) {
            return;
        }
        SetRangedAmmoProcedure.execute(owner, spear);
        spear.m_146922_(owner.m_146908_());
        spear.m_146926_(-90f);
        spear.f_19860_ = spear.m_146909_();
        // Size and max health come from the caller. Health is set after max health so the spear
        // starts full, and its AI is turned off below.
        if (spear instanceof LivingEntity lv) {
            lv.m_5616_(owner.m_146908_());
            lv.f_20886_ = owner.m_146908_();
            AttributeInstance sizeAttr = lv.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (sizeAttr != null) {
                sizeAttr.m_22100_(size);
            }
            AttributeInstance hpAttr = lv.m_21051_(Attributes.f_22276_);
            if (hpAttr != null) {
                hpAttr.m_22100_(hp);
            }
            lv.m_21153_((float) hp);
        }
        if (spear instanceof Mob mob) {
            mob.m_21557_(true);
        }
        // move = 0, unlike falling spears which set move = 1 with a velocity.
        spear.getPersistentData().m_128347_("y_power", 1.0);
        spear.getPersistentData().m_128347_("move", 0.0);
        spear.getPersistentData().m_128347_("cnt6", 0.0);
        level.m_7967_(spear);
    }

    /** 把球形范围内的非空气方块换成浮冰（跳过基岩、屏障标签方块和已是浮冰的方块）。 */
    private static void freezeTerrainToPackedIce(ServerLevel level, double cx, double cy, double cz, double radius) {
        // The radius is rounded up, and below 1 nothing changes. Example: radius 2.3 becomes r =
        // 3, and every offset with squared distance ≤ 9 is tested.
        int r = (int) Math.ceil(radius);
        if (r < 1) {
            return;
        }
        TagKey<Block> barrierTag = BlockTags.create(new ResourceLocation("jujutsucraft:barrier"));
        BlockState packedIce = Blocks.f_50354_.m_49966_();
        BlockPos base = BlockPos.m_274561_(cx, cy, cz);
        // Integer sphere test against the squared radius avoids square roots in the triple loop.
        int r2 = r * r;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r2) {
                        continue;
                    }
                    BlockPos pos = base.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    // Air, bedrock, barrier-tagged blocks and packed ice are skipped, so repeat
                    // ticks do not rewrite ice already placed.
                    if (state.m_60795_() || state.m_60713_(Blocks.f_50752_)
                            || state.m_204336_(barrierTag)
                            || state.m_60713_(Blocks.f_50354_)) {
                        continue;
                    }
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.m_7731_(pos, packedIce, 2);
                }
            }
        }
    }

    /** 清除范围内的掉落物与经验球。 */
    private static void clearDrops(ServerLevel level, double cx, double cy, double cz, double radius) {
        // Uses a cube of half-size radius, so corners just beyond the frozen sphere are cleared
        // too.
        if (radius <= 0) {
            return;
        }
        AABB box = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        for (ItemEntity item : level.m_45976_(ItemEntity.class, box)) {
            item.m_146870_();
        }
        for (ExperienceOrb orb : level.m_45976_(ExperienceOrb.class, box)) {
            orb.m_146870_();
        }
    }

    /* ---------------- 冰战雨（玩家与伴随 AI 共用） ---------------- */

    /** 切换冰战雨开关。 */
    public static void toggleIceBladeRain(Entity entity) {
        // Turning on resets the rain tick so the volley timing starts fresh; players get an
        // action-bar message.
        CompoundTag data = entity.getPersistentData();
        boolean now = !data.m_128471_(RAIN_ACTIVE_KEY);
        data.m_128379_(RAIN_ACTIVE_KEY, now);
        if (now) {
            data.m_128405_(RAIN_TICK_KEY, 0);
        }
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("\u00a7b\u964d\u843d\u5427 \u51b0\u950b: " + (now ? "\u00a7a\u5c55\u5f00" : "\u00a77\u6536\u8d77")), true);
        }
    }

    /** 每 tick：玩家每秒消耗咒力，不足则收起；每 40t 随机降落冰锥，每 20t 向随机敌人降落冰锥。 */
    private static void tickIceBladeRain(LivingEntity caster) {
        // The rain counter advances only on server ticks while the rain is active.
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = caster.getPersistentData();
        // The counter starts at 0 when the rain turns on, so the first mana charge, at t = 20,
        // comes one second after activation.
        int t = data.m_128451_(RAIN_TICK_KEY) + 1;
        data.m_128405_(RAIN_TICK_KEY, t);
        // 每秒消耗咒力，不够则强制收起
        if (t % 20 == 0 && caster instanceof Player player) {
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (vars == null || vars.PlayerCursePower < ICE_RAIN_COST_PER_SECOND) {
                data.m_128379_(RAIN_ACTIVE_KEY, false);
                player.m_5661_(Component.m_237113_("\u00a7c\u5492\u529b\u4e0d\u8db3\uff0c\u964d\u843d\u5427 \u51b0\u950b\u505c\u6b62\u3002"), true);
                return;
            }
            vars.PlayerCursePower -= ICE_RAIN_COST_PER_SECOND;
            vars.syncPlayerVariables(player);
        }
        // 释放冰落时不叠加范围特效
        if (data.m_128459_("skill") == SKILL_ICEFALL) {
            return;
        }
        // Each tick spreads 160 particles over a 100 × 100 square centred on the caster.
        double skyY = caster.m_20186_() + ICE_RAIN_SKY_HEIGHT;
        // 空中漫天冰雪特效
        for (int i = 0; i < 80; i++) {
            double dx = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
            double dz = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
            level.m_8767_(jujutsuIceParticle(), caster.m_20185_() + dx,
                    skyY + level.f_46441_.m_188500_() * 4.0,
                    caster.m_20189_() + dz, 1, 0, 0, 0, 0);
        }
        for (int i = 0; i < 20; i++) {
            double dx = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
            double dz = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
            level.m_8767_(ParticleTypes.f_123815_, caster.m_20185_() + dx,
                    skyY + level.f_46441_.m_188500_() * 4.0,
                    caster.m_20189_() + dz, 1, 0, 0, 0, 0);
        }
        for (int i = 0; i < 60; i++) {
            double dx = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
            double dz = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
            double dy = 10.0 + level.f_46441_.m_188500_() * 60.0;
            level.m_8767_(ParticleTypes.f_175821_, caster.m_20185_() + dx,
                    caster.m_20186_() + dy,
                    caster.m_20189_() + dz, 1, 0, 0, 0, 0.02);
        }
        // 每 40t：全范围降落冰锥
        if (t % ICE_RAIN_RANDOM_EVERY == 0) {
            for (int i = 0; i < ICE_RAIN_RANDOM_COUNT; i++) {
                double dx = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
                double dz = (level.f_46441_.m_188500_() - 0.5) * ICE_RAIN_RADIUS * 2;
                spawnFallingIceSpear(level, caster, caster.m_20185_() + dx, caster.m_20189_() + dz, null);
            }
        }
        // 每 20t：定向（敌方存在时）
        if (t % ICE_RAIN_AIMED_EVERY == 0) {
            for (int i = 0; i < ICE_RAIN_AIMED_COUNT; i++) {
                LivingEntity enemy = randomEnemy(caster);
                if (enemy == null) {
                    return;
                }
                spawnFallingIceSpear(level, caster, enemy.m_20185_(), enemy.m_20189_(), enemy);
            }
        }
    }

    /** 生成一根从高空下落的冰锥。 */
    private static void spawnFallingIceSpear(ServerLevel level, Entity owner, double tx, double tz, LivingEntity target) {
        // Spears start 30 blocks above the owner, not above the target.
        double startY = owner.m_20186_() + 30.0;
        Entity spear = JujutsucraftModEntities.ICE_SPEAR.get().m_20592_(level, (ItemStack) null, null,
                BlockPos.m_274561_(tx, startY, tz), MobSpawnType.MOB_SUMMONED, false, false);
        if (spear == null) {
            return;
        }
        SetRangedAmmoProcedure.execute(owner, spear);
        spear.m_146922_(owner.m_146908_());
        spear.m_146926_(90.0f);
        spear.f_19860_ = spear.m_146909_();
        if (spear instanceof LivingEntity lv) {
            lv.m_5616_(owner.m_146908_());
            lv.f_20886_ = owner.m_146908_();
        }
        Vec3 dir;
        // With a target, speed 1.5 aimed at its mid-height; otherwise straight down at 1.5.
        if (target != null) {
            dir = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                    .m_82546_(spear.m_20182_()).m_82541_().m_82490_(1.5);
        } else {
            dir = new Vec3(0, -1.5, 0);
        }
        spear.getPersistentData().m_128347_("move", 1.0);
        spear.getPersistentData().m_128347_("x_power", dir.f_82479_);
        spear.getPersistentData().m_128347_("y_power", dir.f_82480_);
        spear.getPersistentData().m_128347_("z_power", dir.f_82481_);
        // 冰战雨冰锥伤害 2 倍：已标记检查，不再走 scaleIceDamage 的 3 倍
        spear.getPersistentData().m_128379_(ICE_DMG_CHECKED_KEY, true);
        spear.getPersistentData().m_128347_(ICE_DMG_MULT_KEY, 2.0);
        spear.m_20256_(dir);
        spear.f_19864_ = true;
        level.m_7967_(spear);
    }

    /**
     * Picks uniformly among living, non-friendly entities in the caster's box grown by 50,
     * excluding the caster; returns null if there are none.
     */
    private static LivingEntity randomEnemy(LivingEntity caster) {
        List<LivingEntity> list = caster.m_9236_().m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(ICE_RAIN_RADIUS),
                entity -> entity != caster && entity.m_6084_() && !isFriendly(caster, entity));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(caster.m_9236_().f_46441_.m_188503_(list.size()));
    }

    /* ---------------- 冰锥增殖 ---------------- */

    public static boolean getsExtraIceSpears(Entity entity) {
        // Same rule as isWinterCaster: the companion or a player with the winter unlock.
        if (entity instanceof FuyuUraumeEntity) {
            return true;
        }
        return entity instanceof Player player && SkillUnlockHandler.isWinterArrivalUnlocked(player);
    }

    /** 从施法者前方额外射出 {@code count} 根冰锥；施法者为有目标的生物时朝目标飞行，否则沿视线方向。 */
    public static void spawnExtraIceSpears(LevelAccessor world, Entity caster, int count) {
        // Only runs in a server level. Only a Mob caster supplies a target; players always fire
        // along their view direction.
        if (!(world instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = null;
        if (caster instanceof Mob mob) {
            target = mob.m_5448_();
        }
        for (int i = 0; i < count; i++) {
            // Yaw is offset by 90° so cos/sin give the facing direction; e.g. yaw 0 puts the spear
            // dis blocks toward +Z. dis is 1.5 plus the caster's width.
            double yaw = Math.toRadians(caster.m_146908_() + 90.0f);
            double pitch = Math.toRadians(caster.m_146909_());
            double dis = 1.5 + caster.m_20205_();
            double px = caster.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * dis;
            double py = caster.m_20186_() + caster.m_20206_() * 0.6 + Math.sin(pitch) * -1 * dis;
            double pz = caster.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * dis;
            // Players spawn spears at 0.6 of their height with no pitch lift.
            if (caster instanceof Player) {
                py = caster.m_20186_() + caster.m_20206_() * 0.6;
            }
            Entity spear = JujutsucraftModEntities.ICE_SPEAR.get().m_20592_(level, (ItemStack) null, null,
                    BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
            // A failed spawn is skipped, so fewer than count spears can appear.
            if (spear == null) {
                continue;
            }
            spear.m_146922_(caster.m_146908_());
            spear.m_146926_(caster.m_146909_());
            SetRangedAmmoProcedure.execute(caster, spear);
            Vec3 dir;
            if (target != null && target.m_6084_()) {
                dir = target.m_146892_().m_82546_(spear.m_20182_()).m_82541_().m_82490_(1.5);
            } else {
                dir = caster.m_20252_(1.0f).m_82541_().m_82490_(1.5);
            }
            // Unlike rain spears, these get no damage flags, so scaleIceDamage decides their
            // multiplier on its first call.
            spear.getPersistentData().m_128347_("move", 1.0);
            spear.getPersistentData().m_128347_("x_power", dir.f_82479_);
            spear.getPersistentData().m_128347_("y_power", dir.f_82480_);
            spear.getPersistentData().m_128347_("z_power", dir.f_82481_);
            spear.m_20256_(dir);
            level.m_7967_(spear);
        }
    }

    /* ---------------- 伤害倍率 / 冰落范围 / 冰落冰锥强化 ---------------- */

    /**
     * 冰锥伤害倍率：冬系施法者放出的凝怨氷(2405)/冰落(2409)冰锥伤害 ×3（仅首次判定），
     * 有倍率时冰落冰锥范围上限 5 格。
     */
    public static void scaleIceDamage(Entity entity) {
        // Only the two ice spear types are scaled.
        if (!(entity instanceof IceSpearEntity) && !(entity instanceof IceSpear2Entity)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        // The multiplier is chosen once. An ice spear or icefall spear whose owner resolves to a
        // winter caster gets 3; otherwise the key stays absent, reads 0 and nothing scales. Rain
        // spears arrive pre-marked with 2.
        if (!data.m_128471_(ICE_DMG_CHECKED_KEY)) {
            data.m_128379_(ICE_DMG_CHECKED_KEY, true);
            double skill = data.m_128459_("skill");
            if (skill == SKILL_ICE_SPEAR || skill == SKILL_ICEFALL) {
                Entity owner = resolveOwner(entity);
                if (owner != null && isWinterCaster(owner)) {
                    data.m_128347_(ICE_DMG_MULT_KEY, 3.0);
                }
            }
        }
        double mult = data.m_128459_(ICE_DMG_MULT_KEY);
        // Every call with a multiplier above 1 multiplies the stored Damage again, e.g. 10 becomes
        // 30 with 3. Icefall spears also have their Range capped at 5.
        if (mult > 1) {
            if (data.m_128459_("skill") == SKILL_ICEFALL && data.m_128459_("Range") > ICEFALL_SPEAR_RANGE_CAP) {
                data.m_128347_("Range", ICEFALL_SPEAR_RANGE_CAP);
            }
            data.m_128347_("Damage", data.m_128459_("Damage") * mult);
        }
    }

    /** 冰落(2409)施法者的范围与方块破坏范围上限。 */
    private static final double ICEFALL_RANGE_CAP = 8.0;
    private static final double ICEFALL_BLOCK_RANGE_CAP = 4.0;
    /** 冰落冰锥的范围上限。 */
    private static final double ICEFALL_SPEAR_RANGE_CAP = 5.0;

    /** 冬系施法者释放冰落时：范围上限 8 格、方块破坏范围上限 4 格。 */
    public static void throttleIcefall(Entity entity) {
        // Lowers values only; Range and BlockRange already under their caps are left alone.
        if (!isWinterCaster(entity)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (data.m_128459_("skill") != SKILL_ICEFALL) {
            return;
        }
        if (data.m_128459_("Range") > ICEFALL_RANGE_CAP) {
            data.m_128347_("Range", ICEFALL_RANGE_CAP);
        }
        if (data.m_128459_("BlockRange") > ICEFALL_BLOCK_RANGE_CAP) {
            data.m_128347_("BlockRange", ICEFALL_BLOCK_RANGE_CAP);
        }
    }

    /**
     * 冬系术式命中 → 挂效果。
     * <ul>
     *   <li>冰砸(skill=2406)命中：眩晕 1 秒</li>
     *   <li>千竹汐(skill=2425)命中：施加碎甲效果，持续十秒</li>
     * </ul>
     */
    public static void onWinterHit(Entity attacker, Entity victim) {
        // Reads the attacker's current skill code at hit time. Stun lasts 20 ticks and armor
        // shatter 200 ticks, both without particles.
        if (!(victim instanceof LivingEntity living)) {
            return;
        }
        if (!isWinterCaster(attacker)) {
            return;
        }
        double skill = attacker.getPersistentData().m_128459_("skill");
        if (skill == SKILL_ICE_SLAM) {
            // 眩晕 1 秒
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 20, 0, false, false));
        } else if (skill == SKILL_THOUSAND_MILE_ICE) {
            // 千竹汐：施加碎甲效果十秒
            living.m_7292_(new MobEffectInstance(ModMobEffects.ARMOR_SHATTER.get(), 200, 0, false, false));
        }
    }

    /** 领域结束时收起冰战雨。 */
    public static void onDomainExpansionEnd(Entity entity) {
        // Clears only the flag; the rain tick counter is reset the next time the rain turns on.
        if (entity == null) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (data.m_128471_(RAIN_ACTIVE_KEY)) {
            data.m_128379_(RAIN_ACTIVE_KEY, false);
        }
    }

    // 冰落(skill=2409)冰锥：由冬系施法者放出时最大血量 ×1.5（只加一次）
    private static void maybeBuffWinterUraume9Spear(LivingEntity spear) {
        // Applies to icefall spears whose owner is a winter caster. The flag is set before the
        // attribute lookup, so the buff is tried only once.
        if (!(spear instanceof IceSpearEntity) && !(spear instanceof IceSpear2Entity)) {
            return;
        }
        CompoundTag data = spear.getPersistentData();
        if (data.m_128471_(ICE99_BUFFED_KEY)) {
            return;
        }
        if (data.m_128459_("skill") != SKILL_ICEFALL) {
            return;
        }
        Entity owner = resolveOwner(spear);
        if (owner == null || !isWinterCaster(owner)) {
            return;
        }
        data.m_128379_(ICE99_BUFFED_KEY, true);
        AttributeInstance hpAttr = spear.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) {
            // Example: base max health 20 becomes 30, then the spear is healed to the new max.
            hpAttr.m_22100_(hpAttr.m_22115_() * 1.5);
            spear.m_21153_(spear.m_21233_());
        }
    }

    /* ---------------- 工具 ---------------- */

    private static boolean hasUraumeTechnique(Player player) {
        // Unlike handleWheel, either technique slot counts, whichever is selected.
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) {
            return false;
        }
        return vars.PlayerCurseTechnique == URAUME_TECHNIQUE || vars.PlayerCurseTechnique2 == URAUME_TECHNIQUE;
    }

    /** 冬系施法者：伴随实体或已解锁冬之到来的玩家。 */
    private static boolean isWinterCaster(Entity entity) {
        if (entity instanceof FuyuUraumeEntity) {
            return true;
        }
        return entity instanceof Player player && SkillUnlockHandler.isWinterArrivalUnlocked(player);
    }

    /** 通过 OWNER_UUID 查找施法者实体。 */
    private static Entity resolveOwner(Entity entity) {
        // A missing owner key reads as empty and gives null; a malformed UUID string throws
        // IllegalArgumentException, which also gives null.
        String uuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (uuid.isEmpty() || !(entity.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        try {
            return level.m_8791_(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isFriendly(Entity a, Entity b) {
        // An entity counts as friendly to itself.
        if (a == b) {
            return true;
        }
        if (a instanceof LivingEntity la && b instanceof LivingEntity lb) {
            double fa = la.getPersistentData().m_128459_("friend_num");
            double fb = lb.getPersistentData().m_128459_("friend_num");
            // A shared nonzero friend_num counts as friendly; otherwise the game's alliance check
            // decides. Pairs that are not both living are never friendly.
            if (fa != 0 && fa == fb) {
                return true;
            }
            return la.m_7307_(lb);
        }
        return false;
    }
}
