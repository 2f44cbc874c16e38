/*
 * Changes the Sukuna AI procedure per entity type through several injections. A redirect filters
 * the effects added during execute, and a variable hook makes SukunaDokuson count as a Fushiguro
 * body. A constant hook replaces 0.3 with -1, and two HEAD hooks take over the AI for
 * TenShadowsToji and SukunaGojo. The Toji hook chains setup, the generic AI, combat gating, a
 * summon sequence, the Megumi AI and a domain attempt, then cancels the original. Skills start by
 * writing an id into the persistent "skill" slot with an unbounded CURSED_TECHNIQUE, and each
 * helper that does so first checks that the slot is 0.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TenShadowsTojiHandler;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIActiveProcedure;
import net.mcreator.jujutsucraft.procedures.AIFushiguroMegumiProcedure;
import net.mcreator.jujutsucraft.procedures.AISukunaProcedure;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 用于处理 AI 相关的修改
 */
@Mixin(value = AISukunaProcedure.class, remap = false)
public class MixinAISukunaProcedure {

    /**
     * 未变身的 SukunaFushiguro（十影甚尔除外）不获得抗性提升效果，并移除其已有的抗性提升；
     * 完美宿傩不获得 SUKUNA_EFFECT。
     */
    @Redirect(method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z", remap = false),
            require = 0, remap = false
    )
    private static boolean rjjk$skipFushiguroResistance(LivingEntity instance, MobEffectInstance effect) {
        // Example: an untransformed SukunaFushiguro that is given resistance gets false and loses
        // any resistance it already had. Once rjjk_fushiguro_transformed is set, or for a
        // TenShadowsToji, the call goes through. With require = 0, the mixin still loads if no
        // call matches.
        if (instance instanceof SukunaFushiguroEntity sf
                && !(instance instanceof TenShadowsTojiEntity)
                && !sf.getPersistentData().m_128471_("rjjk_fushiguro_transformed")
                && effect.m_19544_() == MobEffects.f_19606_) {
            sf.m_21195_(MobEffects.f_19606_);
            return false;
        }
        // 阻止 SUKUNA_EFFECT 落到完美宿傩上
        if (instance instanceof SukunaPerfectHeianEntity
                && effect.m_19544_() == JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) {
            return false;
        }
        // 其余效果正常放行
        return instance.m_7292_(effect);
    }

    // SukunaDokuson 同样视为伏黑之躯，使用十影术式
    @org.spongepowered.asm.mixin.injection.ModifyVariable(
            method = "execute",
            at = @At("STORE"), name = "fushiguro_body",
            require = 0, remap = false
    )
    private static boolean rjjk$dokusonUsesFushiguroTenShadows(boolean fushiguro_body,
                                                              net.minecraft.world.level.LevelAccessor world,
                                                              double x, double y, double z,
                                                              net.minecraft.world.entity.Entity entity) {
        // Each time fushiguro_body is stored, it is forced to true for SukunaDokuson; other
        // entities keep the computed value.
        if (entity instanceof cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaDokusonEntity) return true;
        return fushiguro_body;
    }

    /**
     * 将原版完美模式的 0.3 触发阈值替换为 -1，使其永不触发。
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 0.3), remap = false
    )
    private static double rjjk$disableBasePerfectModeTrigger(double original) {
        // Every 0.3 double constant in execute is replaced, not only one of them.
        return PERFECT_MODE_HEALTH_THRESHOLD; // 将阈值设为无法触发，等价于禁用
    }

    private static final double PERFECT_MODE_HEALTH_THRESHOLD = -1.0;

    /**
     * Holds the UUID string of the last target that received skill 206, so the priority cast fires
     * once per new target.
     */
    private static final String PRIORITY_BLUE_TARGET_KEY = "rjjk_gojo_priority_blue_target";

    /**
     * 十影甚尔：接管原 AI，按开战序列召唤式神，再交由伏黑惠 AI 与领域判定处理。
     */
    @Inject(method = "execute",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$tojiTenShadowsAI(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof TenShadowsTojiEntity toji) {
            initTenShadows(toji);
            // 魔虚罗失去后禁用全部十影术式
            if (TenShadowsTojiHandler.isMahoragaLost(toji)) {
                // Once the Mahoraga check passes, all 14 technique flags are zeroed on every call,
                // overriding what initTenShadows enabled.
                for (int i = 1; i <= 14; i++) toji.getPersistentData().m_128347_("TenShadowsTechnique" + i, 0.0);
            }
            AIActiveProcedure.execute(world, x, y, z, entity);
            // Raising cnt_target to 7 lets the >6 combat check in driveBattleStartSummonSequence
            // pass on this same call.
            if (toji.m_5448_() instanceof LivingEntity && toji.getPersistentData().m_128459_("cnt_target") <= 6) {
                toji.getPersistentData().m_128347_("cnt_target", 7.0);
            }
            driveBattleStartSummonSequence(toji);
            AIFushiguroMegumiProcedure.execute(world, x, y, z, entity);
            // If skill 612 is in the slot after the Megumi AI, it is cleared and CT is removed, so
            // the Toji does not cast it.
            if (entity.getPersistentData().m_128459_("skill") == 612) {
                entity.getPersistentData().m_128347_("skill", 0.0);
                toji.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            }
            // The domain attempt comes last, so it only fires when neither the summon sequence nor
            // the Megumi AI left a skill in the slot.
            tryChimeraShadowGarden(world, x, y, z, entity);
            // Cancelling skips the original Sukuna AI entirely for the Toji.
            ci.cancel();
        }
    }

    /**
     * SukunaGojo 实体：目标变更时优先释放技能 206；否则在奇数 tick 交由 GojoAIProcedure 接管并跳过原 AI。
     */
    @Inject(method = "execute",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$sukunaGojoAlternateAI(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity boss) {
            if (entity.m_9236_().f_46443_) return;
            // The priority cast is checked on every call, before the alternation below.
            if (tryPriorityBlue(boss)) {
                ci.cancel(); // 已释放优先技能，跳过本次 AI
                return;
            }
            // AI 降频：奇数 tick 交由 GojoAIProcedure
            if ((entity.f_19797_ & 1) == 1) {
                net.mcreator.jujutsucrafts.procedures.GojoAIProcedure.execute(world, x, y, z, entity);
                ci.cancel();
            }
        }
    }

    /**
     * 目标存活、与上次记录的目标不同且 skill 槽空闲时，对新目标释放一次技能 206。
     */
    private static boolean tryPriorityBlue(cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity boss) {
        net.minecraft.world.entity.LivingEntity target = boss.m_5448_();
        if (target == null || !target.m_6084_()) return false;

        CompoundTag data = boss.getPersistentData();
        String targetUuid = target.m_20149_();
        // The same target as last recorded gives no cast. Returning false lets the rest of the
        // hook run.
        if (targetUuid.equals(data.m_128461_(PRIORITY_BLUE_TARGET_KEY))) return false;
        // A busy slot defers the cast without recording the target, so it is retried on later
        // calls.
        if (data.m_128459_("skill") != 0) return false;

        // 记录当前目标，同一目标只释放一次
        data.m_128359_(PRIORITY_BLUE_TARGET_KEY, targetUuid);

        net.mcreator.jujutsucraft.procedures.ResetCounterProcedure.execute(boss);
        // The counters are reset before 206 is written, matching the order the other AIs use when
        // they start a skill.
        data.m_128347_("skill", 206);
        boss.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false), null);
        return true;
    }

    // ==================== 十影甚尔：开战召唤序列 ====================
    private static final String BATTLE_SEQ_KEY = "rjjk_toji_battle_seq";
    /**
     * Index i pairs with index i of BATTLE_SEQ_TYPES. BATTLE_SEQ_KEY stores the next index to
     * check.
     */
    private static final double[] BATTLE_SEQ_SKILLS = {617, 607, 608}; // 与 BATTLE_SEQ_TYPES 一一对应
    private static final java.util.List<Class<? extends net.minecraft.world.entity.LivingEntity>> BATTLE_SEQ_TYPES =
            java.util.List.of(
                    net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity.class,
                    net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity.class,
                    net.mcreator.jujutsucraft.entity.NueEntity.class
            );

    /** 战斗中按序召唤尚未存活的式神（阿吉托 → 玉犬·浑 → 鵺），每次只召唤一只；
     * 脱战时重置序列；序列完成后若阿吉托不在则重新召唤。
     */
    private static void driveBattleStartSummonSequence(TenShadowsTojiEntity toji) {
        CompoundTag data = toji.getPersistentData();
        double skill = data.m_128459_("skill");
        boolean inCombat = toji.m_5448_() instanceof LivingEntity
                && data.m_128459_("cnt_target") > 6;
        int seq = data.m_128451_(BATTLE_SEQ_KEY);

        // Leaving combat sets progress back to 0, so the next fight starts again from Agito.
        if (!inCombat) {
            data.m_128405_(BATTLE_SEQ_KEY, 0);
            return;
        }
        // Once Mahoraga is lost, summons stop without resetting progress.
        if (TenShadowsTojiHandler.isMahoragaLost(toji)) return;
        if (skill != 0) return;

        // Example: with seq at 1 and a Divine Dog alive, the loop moves to index 2. If no Nue is
        // alive, it casts 608 and stores 3. Entries before seq are not rechecked.
        for (; seq < BATTLE_SEQ_SKILLS.length; seq++) {
            if (!isShikigamiAlive(toji, BATTLE_SEQ_TYPES.get(seq))) {
                data.m_128347_("skill", BATTLE_SEQ_SKILLS[seq]);
                toji.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                        Integer.MAX_VALUE, 0, false, false), null);
                data.m_128405_(BATTLE_SEQ_KEY, seq + 1);
                return;
            }
        }
        // Once past the end, the index stays at 3, and only Agito (617) is summoned again when
        // missing.
        data.m_128405_(BATTLE_SEQ_KEY, BATTLE_SEQ_SKILLS.length);
        // 阿吉托不在 → 重召
        if (!isShikigamiAlive(toji, net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity.class)) {
            data.m_128347_("skill", 617); // 重新召唤阿吉托
            toji.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false), null);
        }
    }

    private static boolean isShikigamiAlive(TenShadowsTojiEntity toji, Class<? extends LivingEntity> type) {
        // Searches within 128 around the Toji's bounding box. Only entities of the requested class
        // whose OWNER_UUID matches count, and one living match is enough.
        var nearby = toji.m_9236_().m_6443_(LivingEntity.class,
                toji.m_20191_().m_82400_(128),
                e -> type.isInstance(e) && isOwnedBy(e, toji));
        for (var shikigami : nearby) {
            if (shikigami.m_6084_()) return true;
        }
        return false;
    }

    private static boolean isOwnedBy(LivingEntity shikigami, LivingEntity owner) {
        String ownerUuid = shikigami.getPersistentData().m_128461_("OWNER_UUID");
        // An empty OWNER_UUID is rejected outright, so unowned entities of the same class never
        // count.
        return !ownerUuid.isEmpty() && ownerUuid.equals(owner.m_20149_());
    }

    /** 首次运行时启用十影术式 1–14（8 号除外）。 */
    private static void initTenShadows(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // flag_start makes this setup run only while the flag is unset.
        if (data.m_128471_("flag_start")) return;
        data.m_128379_("flag_start", true);
        for (int i = 1; i <= 14; i++) data.m_128347_("TenShadowsTechnique" + i, 1.0);
        // Technique 8 is switched off after the loop enables all 14, leaving 13 enabled.
        data.m_128347_("TenShadowsTechnique8", 0.0);
    }

    /** skill 槽空闲且未在展开领域时，若领域判定通过则展开领域（620）。 */
    private static void tryChimeraShadowGarden(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity.getPersistentData().m_128459_("skill") != 0) return;
        if (!(entity instanceof LivingEntity le)) return;
        // An active domain effect stops 620 from being queued again while one is up.
        if (le.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (LogicConfilmDomainProcedure.execute(world, x, y, z, entity)) {
            entity.getPersistentData().m_128347_("skill", 620);
            le.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false), null);
        }
    }
}
