/*
 * Implements a switchable defensive state for living entities: a persistent boolean flag marks it
 * as on, and a short, constantly refreshed mob effect carries its level. Server ticks keep the
 * effect in step with the flag, force Sukuna-type creatures on and forbidden ones off, grant the
 * unlock advancement to eligible players, and advance Mahoraga adaptation timers. When an entity
 * with both the flag and the effect is attacked, the attack is traced back to its owner. It is
 * then let through, used to weaken the effect, or cancelled, based on domain amplification level
 * or Strength levels. Players switch it through the technique wheel or the dispatched skill value,
 * and the flag is carried over when a player respawns after death.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.ArrayList;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * <h2>微型斩击</h2>
 * <p>
 * 开启后以持续刷新的 MICRO_SLASH 效果表示，受击时根据攻击方情况决定是否抵消本次攻击。
 * 宿傩类生物自动开启；玩家需持有宿傩术式，并通过进度、双极标记或宿傩效果获得使用资格，再由技能手动切换开启/关闭。
 * </p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class MicroSlashHandler {

    /** 是否已激活的持久化键。 */
    public static final String ACTIVE_KEY = "rjjk_micro_slash";

    /** 物理攻击检测用：记录最近一次主动攻击对应的游戏刻。 */
    public static final String PHYS_TICK_KEY = "rjjk_phys_attack_tick";

    /**
     * Holding this advancement is one way for a player to qualify in canUse;
     * grantAchievementIfEligible awards it.
     */
    public static final ResourceLocation MICRO_SLASH_ADVANCEMENT = new ResourceLocation("realistic_jujutsu_kaisen",
            "micro_slash");

    /**
     * Compared with the player's technique values, which are doubles, so exact equality is used
     * throughout.
     */
    private static final double TECHNIQUE_SUKUNA = 1.0;
    /**
     * Passed to TechniqueDecideProcedure and compared with the current selection when the
     * selection is not allowed to change.
     */
    private static final double WHEEL_SLOT = 4.0;
    /**
     * The value of the "skill" persistent double that dispatch reacts to.
     */
    public static final double SKILL_MICRO_SLASH = 104.0;

    /** 自动授予微型斩击进度所需的 rjjk_grade_level 最低值。 */
    private static final int GRADE_TRANSCEND = 2;

    /** 马赫拉的术式编号。 */
    private static final double TECHNIQUE_MAHORAGA = 16.0;

    /** 物理攻击时，受击方力量强度需比攻击方高出此值以上才会抵消攻击。 */
    private static final int MICRO_SLASH_STRENGTH_TOLERANCE = 6;

    /**
     * 马赫拉的适应时长，以 tick 计，按目标 UUID 存于适应方自身持久化数据。
     * 适应完成后，该目标的微型斩击不再对其攻击结算。
     */
    private static final int MAHORAGA_ADAPT_TICKS = 100;
    /**
     * A compound keyed by target UUID string that holds the game time at which adaptation to that
     * target began.
     */
    private static final String MAH_ADAPT_START_KEY = "rjjk_ms_adapt_start";
    /**
     * A compound keyed by target UUID string that holds true once adaptation has finished; entries
     * are never removed here.
     */
    private static final String MAH_ADAPT_DONE_KEY = "rjjk_ms_adapt_done";

    /**
     * Holds only static members; the event bus calls the annotated static methods.
     */
    private MicroSlashHandler() {
    }

    /**
     * Reads only the flag. An entity can count as active here while its effect is absent, for
     * example while neutralized, and onLivingAttack treats that case as not defending.
     */
    public static boolean isActive(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(ACTIVE_KEY);
    }

    /** 玩家是否拥有使用微型斩击的资格（已获得进度、带有双极标记或带有宿傩效果）。 */
    public static boolean canUse(Player player) {
        if (player == null) {
            return false;
        }
        // The checks run in order and the first match returns true; the last one tests the Sukuna
        // effect on the player.
        if (SkillUnlockHandler.hasAdvancement(player, MICRO_SLASH_ADVANCEMENT)) {
            return true;
        }
        CompoundTag pd = player.getPersistentData();
        if (pd.m_128471_("rjjk_bipolar_powered")) {
            return true;
        }
        if (pd.m_128471_("rjjk_okkotsu_bipolar_powered")) {
            return true;
        }
        return player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
    }

    /** 切换微型斩击的开启状态。关闭时立即移除其效果，开启时立即由 {@link #maintain} 挂上效果；被禁用的实体强制关闭。 */
    public static void toggle(LivingEntity entity) {
        // Only the server changes the flag and the effect.
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        // Forbidden entities are switched off instead of toggled, so this method can never turn
        // them on.
        if (isForbiddenAgainstGojo(entity) || isMicroSlashForbidden(entity)) {
            entity.getPersistentData().m_128379_(ACTIVE_KEY, false);
            entity.m_21195_(ModMobEffects.MICRO_SLASH.get());
            return;
        }
        // A missing key reads as false, so the first toggle turns the state on.
        boolean now = !entity.getPersistentData().m_128471_(ACTIVE_KEY);
        entity.getPersistentData().m_128379_(ACTIVE_KEY, now);
        if (!now) {
            entity.m_21195_(ModMobEffects.MICRO_SLASH.get());
        } else {
            // maintain is called so the effect appears at once. It can still remove the effect if
            // the entity is unstable, sealed, neutralized, or a player without the Sukuna
            // technique.
            maintain(entity);
        }
        if (entity instanceof Player player) {
            // The second argument sends the message to the action bar rather than the chat.
            player.m_5661_(Component.m_237113_("§f微型斩击: " + (now ? "§a开启" : "§7关闭")), true);
        }
    }

    /**
     * 处理轮盘选择：当前生效术式为宿傩且有资格时，把微型斩击放入轮盘槽位并返回 true；
     * 否则返回 false，由调用方继续原有流程。
     */
    public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
        if (!(player instanceof ServerPlayer) || vars == null) {
            return false;
        }
        // Uses the secondary technique whenever the SecondTechnique flag is set.
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != TECHNIQUE_SUKUNA) {
            return false;
        }
        if (!canUse(player)) {
            return false;
        }
        double cur = vars.PlayerSelectCurseTechnique;
        String name = Component.m_237115_("jujutsu.technique.rjjk_micro_slash").getString();
        // If the selection may change, a current selection of 2.0 without sneaking, or 5.0 while
        // sneaking, is redirected into the wheel slot. Otherwise the slot is only reconfirmed when
        // it is already selected.
        if (!vars.noChangeTechnique) {
            boolean sneak = player.m_6144_();
            if ((cur == 2.0 && !sneak) || (cur == 5.0 && sneak)) {
                TechniqueDecideProcedure.execute(player, true, false, 0.0, tech, WHEEL_SLOT, name);
                return true;
            }
        } else if (cur == WHEEL_SLOT) {
            TechniqueDecideProcedure.execute(player, true, false, 0.0, tech, WHEEL_SLOT, name);
            return true;
        }
        return false;
    }

    /**
     * 处理持久化数据中 skill=104 的技能释放：切换微型斩击并重置 skill，返回 true 表示已处理。
     * 仅对 LivingEntity 生效。
     */
    public static boolean dispatch(Entity entity) {
        if (entity == null) {
            return false;
        }
        // For any other skill value, and for non-living entities, the method returns false and
        // leaves the skill value unchanged.
        if (entity.getPersistentData().m_128459_("skill") != SKILL_MICRO_SLASH) {
            return false;
        }
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        // 没有资格的玩家不切换，但仍需重置 skill。
        if (living instanceof Player player && !canUse(player)) {
            reset(entity);
            return true;
        }
        // toggle may force the state off for forbidden entities. The reset afterwards makes one
        // skill request cause exactly one toggle.
        toggle(living);
        reset(entity);
        return true;
    }

    private static void reset(Entity entity) {
        // Setting skill back to 0 stops dispatch from matching again on later calls.
        entity.getPersistentData().m_128347_("skill", 0);
        if (entity instanceof LivingEntity living) {
            living.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
    }

    // ===== 维持与激活 =====

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        if (living.m_9236_().f_46443_) {
            return;
        }
        // Players run through maintain on every tick whatever their flag is; maintain removes the
        // effect when the flag is off.
        if (living instanceof Player player) {
            grantAchievementIfEligible(player);
            maintain(living);
            tickMahoragaAdaptation(living);
        } else {
            // 马赫拉实体的适应计时在此推进。
            if (living instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
                tickMahoragaAdaptation(living);
            }
            // Non-players that are neither forbidden nor Sukuna creatures are not maintained here.
            // An effect given to them by toggle is never refreshed and runs out after its 18
            // ticks, while the flag stays set.
            if (isForbiddenAgainstGojo(living) || isMicroSlashForbidden(living)) {
                living.getPersistentData().m_128379_(ACTIVE_KEY, false);
                living.m_21195_(ModMobEffects.MICRO_SLASH.get());
            } else if (isSukunaCreature(living)) {
                // 宿傩类生物始终开启。
                if (!living.getPersistentData().m_128471_(ACTIVE_KEY)) {
                    // The flag is written only when it is off; maintain then adds or refreshes the
                    // effect.
                    living.getPersistentData().m_128379_(ACTIVE_KEY, true);
                }
                maintain(living);
            }
        }
    }

    /** 伏黑宿傩的目标名称或实体类型含 "gojo" 时不可使用。 */
    private static boolean isForbiddenAgainstGojo(LivingEntity living) {
        // Only SukunaFushiguroEntity mobs that currently have a target can be blocked by this
        // check.
        if (!(living instanceof SukunaFushiguroEntity)) {
            return false;
        }
        if (!(living instanceof Mob mob)) {
            return false;
        }
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return false;
        }
        // The custom name counts only when the target has one; otherwise only the entity type is
        // checked.
        String custom = target.m_8077_() && target.m_7770_() != null ? target.m_7770_().getString() : "";
        if (custom.toLowerCase().contains("gojo")) {
            return true;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // Matches against the lower-cased registry path, not the namespace, so any type whose path
        // contains "gojo" blocks the state.
        return key != null && key.m_135815_().toLowerCase().contains("gojo");
    }

    /** 宿傩、完全体平安宿傩以及除十影甚尔外的伏黑宿傩禁用微型斩击。 */
    private static boolean isMicroSlashForbidden(LivingEntity living) {
        if (living instanceof SukunaEntity) {
            return true;
        }
        if (living instanceof SukunaPerfectHeianEntity) {
            return true;
        }
        // TenShadowsTojiEntity is exempt only from this last rule; the two earlier checks apply
        // regardless of type.
        return living instanceof SukunaFushiguroEntity && !(living instanceof TenShadowsTojiEntity);
    }

    /** 带宿傩效果的生物、完全体平安宿傩或虎杖悠仁（模组版）视为宿傩类生物，已禁用者除外。 */
    private static boolean isSukunaCreature(LivingEntity living) {
        // Being forbidden takes priority, even over having the Sukuna effect.
        if (isMicroSlashForbidden(living)) {
            return false;
        }
        if (living.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            return true;
        }
        if (living instanceof SukunaPerfectHeianEntity) {
            return true;
        }
        return living instanceof ItadoriYujiModuloEntity;
    }

    /**
     * 维持 {@link #ACTIVE_KEY} 状态的药水: 未激活则清除；激活后在剩余时间不足 15 tick 时刷新，
     * 等级逐步抬升至力量效果等级 + 1。被禁用的实体会被清除激活。
     */
    private static void maintain(LivingEntity living) {
        CompoundTag pd = living.getPersistentData();
        // Each early exit below removes the effect. Being forbidden or losing the technique also
        // clears the flag, while instability, sealing and neutralization keep it, so the effect
        // returns once those end.
        if (isForbiddenAgainstGojo(living) || isMicroSlashForbidden(living)) {
            pd.m_128379_(ACTIVE_KEY, false);
            living.m_21195_(ModMobEffects.MICRO_SLASH.get());
            return;
        }
        if (living.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || living.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            // 不稳定 / 术式封印期间不能维持，但保留开启标记。
            living.m_21195_(ModMobEffects.MICRO_SLASH.get());
            return;
        }
        if (!pd.m_128471_(ACTIVE_KEY)) {
            living.m_21195_(ModMobEffects.MICRO_SLASH.get());
            return;
        }
        if (living instanceof Player player && !hasSukunaTechnique(player)) {
            // 玩家失去宿傩术式后自动关闭。
            pd.m_128379_(ACTIVE_KEY, false);
            living.m_21195_(ModMobEffects.MICRO_SLASH.get());
            return;
        }
        if (living.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) {
            // 中和期间移除效果但保留开启标记，解除后下一 tick 自动恢复。
            living.m_21195_(ModMobEffects.MICRO_SLASH.get());
            return;
        }
        // Strength is the Strength amplifier plus 1, or 0 without Strength, the same rule
        // microSlashStrength uses.
        double strength = 0.0;
        MobEffectInstance boost = living.m_21124_(MobEffects.f_19600_);
        if (boost != null) {
            strength = boost.m_19564_() + 1;
        }
        MobEffectInstance current = living.m_21124_(ModMobEffects.MICRO_SLASH.get());
        double level = current == null ? -1.0 : current.m_19564_();
        int duration = current == null ? 0 : current.m_19557_();
        // The effect is renewed when it is missing or has fewer than 15 ticks left. Because it is
        // applied for 18 ticks and checked every tick, it does not lapse while maintain keeps
        // running.
        if (current == null || duration < 15) {
            // 每次刷新至多提升 1 级
            int newAmp = level < strength
                    ? (int) Math.round(level + 1.0)
                    : (int) level;
            if (newAmp < 0) {
                newAmp = 0;
            }
            // Example with Strength II (amplifier 1), giving strength 2: the first application is
            // level 0, then later refreshes raise it to 1, then 2, where it stays. If Strength is
            // lost, level < strength is false, so the current level is kept rather than lowered.
            living.m_147215_(new MobEffectInstance(ModMobEffects.MICRO_SLASH.get(), 18, newAmp, false, false), null);
        }
    }

    // ===== 攻击结算 =====

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Runs at HIGHEST priority, so any cancel here is already set before lower-priority
        // listeners see the event.
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.m_9236_().f_46443_) {
            return;
        }
        CompoundTag pd = victim.getPersistentData();
        // 仅"开启"且带有效果的微型斩击参与结算。
        if (!pd.m_128471_(ACTIVE_KEY) || !victim.m_21023_(ModMobEffects.MICRO_SLASH.get())) {
            return;
        }
        if (victim.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) {
            // 受击方处于中和状态时不结算。
            return;
        }
        DamageSource source = event.getSource();
        // Prefers the source's causing entity and falls back to the direct entity; resolveOwner
        // then follows projectile and OWNER_UUID links.
        Entity direct = source.m_7639_() != null ? source.m_7639_() : source.m_7640_();
        Entity attacker = resolveOwner(direct);
        // Damage with no living attacker, or damage from the victim itself, is never judged.
        if (!(attacker instanceof LivingEntity atk) || atk == victim) {
            return;
        }

        // 可无视微型斩击的攻击方直接放行。
        if (isMicroSlashPiercingAttacker(atk)) {
            return;
        }

        // 马赫拉已适应该目标则放行；否则开始适应计时后继续结算。
        if (isMahoragaAdapter(atk)) {
            if (isMicroSlashAdapted(atk, victim)) {
                return;
            }
            // This only starts the timer on first contact; the current attack still goes through
            // the checks below. A Mahoraga is therefore treated like any attacker until its timer
            // for this victim has run for 100 ticks.
            beginMicroSlashAdaptation(atk, victim);
        }

        // 主手持术式无效化道具时放行。
        if (holdsTechniqueNullifier(atk)) {
            return;
        }

        // 攻击方带领域增幅时按等级比较。
        MobEffectInstance domain = atk.m_21124_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        MobEffectInstance micro = victim.m_21124_(ModMobEffects.MICRO_SLASH.get());
        if (domain != null && micro != null) {
            int domainLevel = domain.m_19564_();
            int microLevel = micro.m_19564_();
            // Example: domain level 1 against micro level 3 sets micro to level 2 and cancels the
            // attack. Domain 3 against micro 3 removes the effect and lets the hit land; maintain
            // then rebuilds it from level 0 for players and Sukuna creatures.
            if (domainLevel >= microLevel) {
                // 领域增幅不低于微型斩击: 移除目标微型斩击，攻击正常命中。
                victim.m_21195_(ModMobEffects.MICRO_SLASH.get());
            } else {
                // 领域增幅较弱: 微型斩击等级降低两者差值，持续时间沿用原值，并抵消本次攻击。
                victim.m_147215_(new MobEffectInstance(ModMobEffects.MICRO_SLASH.get(),
                        micro.m_19557_(), microLevel - domainLevel, false, false), null);
                event.setCanceled(true);
                spawnSlashEffect(victim);
            }
            // When domain amplification is present, the Strength comparison below is never
            // reached, whatever the outcome here.
            return;
        }

        // 其余情况只对物理攻击结算。
        if (!isPhysicalAttack(atk)) {
            // Non-physical attacks from attackers without domain amplification always land.
            return;
        }
        // 受击方力量强度比攻击方高出容忍值以上时抵消攻击。
        if (microSlashStrength(victim) - microSlashStrength(atk) > MICRO_SLASH_STRENGTH_TOLERANCE) {
            // Example: a victim with Strength VIII (strength 8) against an attacker without
            // Strength (0) gives 8 > 6, so the attack is cancelled. A difference of exactly 6 lets
            // it through.
            event.setCanceled(true);
            spawnSlashEffect(victim);
        }
    }

    /** 力量强度 = 力量效果等级 + 1；没有力量效果时为 0。 */
    private static int microSlashStrength(LivingEntity entity) {
        MobEffectInstance boost = entity.m_21124_(MobEffects.f_19600_);
        return boost == null ? 0 : boost.m_19564_() + 1;
    }

    /** 是否为马赫拉（实体 / 持有马赫拉术式的玩家）。 */
    private static boolean isMahoragaAdapter(LivingEntity attacker) {
        if (attacker instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            return true;
        }
        if (attacker instanceof Player player) {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            // Either technique slot makes a player count as Mahoraga.
            return vars != null && (vars.PlayerCurseTechnique == TECHNIQUE_MAHORAGA
                    || vars.PlayerCurseTechnique2 == TECHNIQUE_MAHORAGA);
        }
        return false;
    }

    /** 马赫拉是否已对该目标适应完成。 */
    private static boolean isMicroSlashAdapted(LivingEntity adapter, LivingEntity target) {
        // Reading a missing compound or key yields false, so a target without a record counts as
        // not adapted.
        return adapter.getPersistentData().m_128469_(MAH_ADAPT_DONE_KEY).m_128471_(target.m_20149_());
    }

    /** 马赫拉攻击该目标时启动对其的适应计时（仅首次）。 */
    private static void beginMicroSlashAdaptation(LivingEntity adapter, LivingEntity target) {
        String uuid = target.m_20149_();
        CompoundTag pd = adapter.getPersistentData();
        // Targets that are already adapted never get their timer restarted.
        if (pd.m_128469_(MAH_ADAPT_DONE_KEY).m_128471_(uuid)) {
            return;
        }
        CompoundTag start = pd.m_128469_(MAH_ADAPT_START_KEY);
        if (!start.m_128441_(uuid)) {
            start.m_128356_(uuid, adapter.m_9236_().m_46467_());
            // The compound is written back because reading a missing compound returns a new tag
            // that is not attached; without this the first start time would be lost.
            pd.m_128365_(MAH_ADAPT_START_KEY, start);
            // Announced once per target, only when the timer starts.
            announceAdaptation(adapter, "适应开始");
        }
    }

    /**
     * 每 tick 检查适应计时，开始后经过 {@link #MAHORAGA_ADAPT_TICKS} 的目标标记为适应完成。
     */
    private static void tickMahoragaAdaptation(LivingEntity adapter) {
        if (!isMahoragaAdapter(adapter)) {
            return;
        }
        CompoundTag pd = adapter.getPersistentData();
        // Nothing is checked until at least one adaptation has started.
        if (!pd.m_128441_(MAH_ADAPT_START_KEY)) {
            return;
        }
        CompoundTag start = pd.m_128469_(MAH_ADAPT_START_KEY);
        CompoundTag done = pd.m_128469_(MAH_ADAPT_DONE_KEY);
        long now = adapter.m_9236_().m_46467_();
        boolean changed = false;
        // Loops over a snapshot of the started UUIDs. Example: a start at game time 5000 becomes
        // done on the first check at or after 5100.
        for (String uuid : new ArrayList<>(start.m_128431_())) {
            if (done.m_128471_(uuid)) {
                continue;
            }
            if (now - start.m_128454_(uuid) >= MAHORAGA_ADAPT_TICKS) {
                done.m_128379_(uuid, true);
                changed = true;
                announceAdaptation(adapter, "适应完成");
            }
        }
        if (changed) {
            // Written back for the same reason as the start compound, but only when something
            // changed.
            pd.m_128365_(MAH_ADAPT_DONE_KEY, done);
        }
    }

    private static void announceAdaptation(LivingEntity adapter, String text) {
        Component message = Component.m_237113_(text);
        if (adapter instanceof Player player) {
            player.m_5661_(message, false);
        } else if (adapter.m_9236_() instanceof ServerLevel level) {
            for (ServerPlayer player : level.m_6907_()) {
                // Compares squared distances, so only players within 128 blocks of a non-player
                // adapter receive the message.
                if (player.m_20280_(adapter) <= 128 * 128) {
                    player.m_213846_(message);
                }
            }
        }
    }

    /** 本次攻击是否为物理攻击 (同游戏刻内记录过主动攻击)。 */
    private static boolean isPhysicalAttack(LivingEntity attacker) {
        // Needs an exact match with the current game time. A tick recorded earlier, or no record
        // at all (read as 0), counts as non-physical.
        return attacker.getPersistentData().m_128454_(PHYS_TICK_KEY) == attacker.m_9236_().m_46467_();
    }

    /** SukunaGojoEntity 或双极强化中的玩家无视对方微型斩击。 */
    private static boolean isMicroSlashPiercingAttacker(LivingEntity attacker) {
        if (attacker instanceof SukunaGojoEntity) {
            return true;
        }
        if (attacker instanceof Player player) {
            // For players, piercing depends only on the bipolar state that BipolarStoneHandler
            // reports.
            return BipolarStoneHandler.isBipolarPowered(player);
        }
        return false;
    }

    /** 主手持天逆鉾、完全天逆鉾或黑绳时不对微型斩击结算。 */
    private static boolean holdsTechniqueNullifier(LivingEntity attacker) {
        // Only the main hand is checked; a nullifier held in the off hand does not count.
        net.minecraft.world.item.ItemStack main = attacker.m_6844_(EquipmentSlot.MAINHAND);
        return main.m_150930_(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get())
                || main.m_150930_(JujutsucraftsModItems.COMPLETE_INSPOTE_SPEAR_OF_HEAVEN.get())
                || main.m_150930_(JujutsucraftModItems.BLACK_ROPE.get());
    }

    /** 微型斩击抵消攻击时在目标身上播放斩击粒子 (玩家 2 个、范围较小 / 其他实体 6 个)。 */
    private static void spawnSlashEffect(LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        boolean isPlayer = victim instanceof Player;
        // The particles are centred at half height. Example: an entity 1.8 tall gets a vertical
        // spread of 0.216 if it is a player and 0.63 otherwise; the speed is 0.
        int count = isPlayer ? 2 : 6;
        double spread = isPlayer ? 0.1 : 0.3;
        double halfHeight = victim.m_20206_() * (isPlayer ? 0.12 : 0.35);
        level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SLASH.get(),
                victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
                count, spread, halfHeight, spread, 0);
    }

    /** 沿 Projectile 所有者 / OWNER_UUID 找到攻击的最终发起者，最多追溯 5 层。 */
    private static Entity resolveOwner(Entity direct) {
        Entity current = direct;
        // Follows at most 5 links, each one either a projectile's living owner or an OWNER_UUID
        // lookup.
        for (int i = 0; i < 5 && current != null; i++) {
            // The owner != current test stops a projectile that names itself as owner from
            // looping.
            if (current instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity owner
                    && owner != current) {
                current = owner;
                continue;
            }
            String uuid = current.getPersistentData().m_128461_("OWNER_UUID");
            // An entity without an OWNER_UUID value, or one outside a server level, is taken as
            // the final attacker.
            if (uuid.isEmpty() || !(current.m_9236_() instanceof ServerLevel level)) {
                return current;
            }
            try {
                // The lookup covers only this level; if no entity is found, or the UUID points
                // back to the same entity, the current entity is returned.
                Entity owner = level.m_8791_(UUID.fromString(uuid));
                if (owner == null || owner == current) {
                    return current;
                }
                current = owner;
            } catch (IllegalArgumentException e) {
                return current;
            }
        }
        // After 5 links, whatever entity was reached is returned, even if it has a further owner.
        return current;
    }

    // ===== 技能点授予 =====

    private static void grantAchievementIfEligible(Player player) {
        // A missing grade reads as 0, which is below the threshold.
        if (player.getPersistentData().m_128451_("rjjk_grade_level") < GRADE_TRANSCEND) {
            return;
        }
        // 仅持有宿傩术式者可解锁。
        if (!hasSukunaTechnique(player)) {
            return;
        }
        if (SkillUnlockHandler.hasAdvancement(player, MICRO_SLASH_ADVANCEMENT)) {
            return;
        }
        // This check runs on every player tick; the hasAdvancement test above keeps the grant from
        // repeating.
        SkillUnlockHandler.grant(player, MICRO_SLASH_ADVANCEMENT);
    }

    /** 是否持有宿傩术式 (主术式或副术式)。 */
    private static boolean hasSukunaTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables cap = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        return cap != null && (cap.PlayerCurseTechnique == TECHNIQUE_SUKUNA
                || cap.PlayerCurseTechnique2 == TECHNIQUE_SUKUNA);
    }

    // ===== 死亡保留 =====

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that are not caused by death are ignored.
        if (!event.isWasDeath()) {
            return;
        }
        // Only a true flag is copied. The effect itself is not copied; maintain adds it again on
        // the new player's first server tick.
        if (event.getOriginal().getPersistentData().m_128471_(ACTIVE_KEY)) {
            event.getEntity().getPersistentData().m_128379_(ACTIVE_KEY, true);
        }
    }
}
